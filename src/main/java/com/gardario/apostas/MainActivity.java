/*
 * Hosts a WebView that loads a saved access page and, depending on the URL of each finished page,
 * sends that page's text to a Bluetooth printer or renders its HTML into an image to share. Pages
 * call back into the activity through LoadListener.processHTML, which stores the HTML for
 * screenshot() and, for the 'print' option, converts and sends bytes through the P25Connector.
 * setupBluetooth fills a spinner with paired devices and reconnects to the printer address saved
 * in SharedPreferences. broadcastReceiver keeps the list and buttons in step with adapter,
 * discovery and bonding events. The state field, set when a page finishes, decides which menu
 * items onCreateOptionsMenu shows.
 */
package com.gardario.apostas;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.izettle.html2bitmap.Html2Bitmap;
import com.izettle.html2bitmap.content.WebViewContent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

public class MainActivity extends AppCompatActivity {
    private static final String PREFS_NAME = "com.gardario.apostas.Preferences";
    private static final String APP_CODENAME = "Top Brasil";
    /**
     * Result codes returned by connect(BluetoothDevice); connect() turns each one into a toast or
     * a saved default printer.
     */
    private static final int CONNECT_SUCCESS = 0;
    private static final int CONNECT_BOND_ERR = 1;
    private static final int CONNECT_ERR = 2;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Kept in the same order as the spinner entries, so a spinner position is used directly as an
     * index into this list.
     */
    private ArrayList<BluetoothDevice> bluetoothDevices = new ArrayList<>();
    private ProgressDialog progressDialog;
    private ProgressDialog connectionDialog;
    private Spinner deviceSpinner;
    private Button connectButton;
    private Button enableButton;
    private LinearLayout printLayout;
    /**
     * Address of the last printer that connected, mirrored in the preference key
     * defaultPrinterAddress; null when none is saved.
     */
    private String defaultPrinterAddress;
    private String pageUrl;
    private P25Connector connector;
    private WebView webView;
    private String nomeBilhete;
    /**
     * 1 while the finished page is a print or share page, 0 otherwise; onCreateOptionsMenu reads
     * it after invalidateOptionsMenu.
     */
    private int state;
    /**
     * Set to this in onCreate before configureWebView, which needs it to build WebAppInterface.
     */
    private Context mainContext;
    /**
     * Registered at the end of setupBluetooth and unregistered in onDestroy.
     */
    public final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                if (state == BluetoothAdapter.STATE_ON) {
                    showEnabled();
                    updateDeviceList();
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    showDisabled();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {

                // A fresh list is started for the scan and ACTION_FOUND appends to it; when
                // discovery finishes, updateDeviceList replaces the contents with the bonded set.
                bluetoothDevices = new ArrayList<>();

                progressDialog.show();

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

                progressDialog.dismiss();

                updateDeviceList();
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                bluetoothDevices.add(device);

                showToast(getString(R.string.text_device_found) + device.getName());
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {

                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);

                // Only a completed bond triggers connect(), which uses the device currently
                // selected in the spinner.
                if (state == BluetoothDevice.BOND_BONDED) {
                    showToast(getString(R.string.text_paired));
                    connect();
                }
            }
        }
    };
    private LoadListener loadListener = new LoadListener();

    private void screenshot() {

        // Rendering runs in doInBackground away from the main thread; onPostExecute runs on the
        // main thread, where saving and starting the share chooser happen.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {

                // Uses the HTML last stored by processHTML; getHtml returns null until some page
                // has called it.
                return new Html2Bitmap.Builder()
                        .setContext(mainContext)
                        .setContent(WebViewContent.html(loadListener.getHtml()))
                        .build()
                        .getBitmap();
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A null bitmap ends the share with no file and no message.
                if (bitmap != null) {
                    saveBitmap(bitmap);
                }
            }
        }.execute();
    }

    private void configureWebView(final WebView webView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Guarded by SDK level because this static method exists only from Lollipop on.
            WebView.enableSlowWholeDocumentDraw();
        }

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);

        // These names become window globals for page scripts; the scripts injected in
        // onPageFinished call window.HTMLOUT.processHTML.
        webView.addJavascriptInterface(loadListener, "HTMLOUT");
        webView.addJavascriptInterface(new WebAppInterface(mainContext.getApplicationContext()), "Android");

        webView.setWebViewClient(new WebViewClient() {

            // Every link loads in this same WebView instead of opening another app; returning true
            // marks the load as handled here.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("Top Brasil", "pageUrl: " + url + "finished");
                ActionBar actionBar = getSupportActionBar();

                // Substring tests on the whole URL, with print checked first, so a URL containing
                // both "imprimir-app" and "share" takes the print branch.
                if (url.contains("imprimir-app")) {
                    state = 1;
                    actionBar.show();
                    invalidateOptionsMenu();

                    // Send the page text to processHTML for printing
                    view.loadUrl("javascript:window.HTMLOUT.processHTML('print', document.getElementsByTagName('body')[0].innerText);");
                } else if (url.contains("share")) {
                    state = 1;
                    actionBar.show();
                    invalidateOptionsMenu();

                    // Send the page HTML to processHTML so it can be rendered for sharing
                    view.loadUrl("javascript:window.HTMLOUT.processHTML('share', '<html>' + document.documentElement.innerHTML + '</html>');");

                    // The full share page URL is kept so saveBitmap can add it to the share text.
                    nomeBilhete = url;
                    Log.d("Top Brasil", "nomeBilhete: " + nomeBilhete);


                } else {
                    // Every other page returns to state 0, which shows settings and hides share.
                    state = 0;
                    actionBar.show();
                    invalidateOptionsMenu();
                }

            }

        });

        webView.setVisibility(View.VISIBLE);
    }

    private void checkStoragePermissions() {
        // The request runs asynchronously; onCreate continues without waiting for the user's
        // answer.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    private void setupBluetooth() {
        // These views live in printLayout, not the activity layout, so printLayout must be
        // inflated before this runs.
        connectButton = printLayout.findViewById(R.id.btn_connect);
        enableButton = printLayout.findViewById(R.id.btn_enable);
        deviceSpinner = printLayout.findViewById(R.id.sp_device);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // With no adapter, neither the dialogs nor the connector are created, so connector stays
        // null; printText and checkConnectPrinter test for that.
        if (bluetoothAdapter == null) {
            showUnsupported();
        } else {
            if (!bluetoothAdapter.isEnabled()) {
                showDisabled();
            } else {
                showEnabled();

                updateDeviceList();
            }

            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Procurando...");
            progressDialog.setCancelable(false);
            // Cancelling the search dialog also stops the running scan.
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.text_do_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    bluetoothAdapter.cancelDiscovery();
                }
            });

            connectionDialog = new ProgressDialog(this);
            connectionDialog.setMessage(getString(R.string.text_connecting));
            connectionDialog.setCancelable(false);

            // Failure and cancellation only close the connecting dialog; toasts for those cases
            // come from connect().
            connector = new P25Connector(new P25Connector.P25ConnectionListener() {

                @Override
                public void onStartConnecting() {
                    connectionDialog.show();
                }

                @Override
                public void onConnectionSuccess() {
                    connectionDialog.dismiss();
                    showConnected();
                }

                @Override
                public void onConnectionFailed(String error) {
                    connectionDialog.dismiss();
                }

                @Override
                public void onConnectionCancelled() {
                    connectionDialog.dismiss();
                }

                @Override
                public void onDisconnected() {
                    showDisconnected();
                }
            });

            enableButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // The adapter turning on arrives as ACTION_STATE_CHANGED, whose STATE_ON
                    // branch shows the controls and reloads the list.
                    startActivityForResult(enableBTIntent, 1000);
                }
            });

            connectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    connect();
                }
            });

            // procura a impressora padrão entre os dispositivos pareados
            BluetoothDevice device = null;

            // The saved address is matched only against bonded devices, so an unpaired printer is
            // never reconnected automatically.
            if (defaultPrinterAddress != null) {
                for (BluetoothDevice pairedDevice : bluetoothAdapter.getBondedDevices()) {
                    if (pairedDevice.getAddress().equals(defaultPrinterAddress)) {
                        device = pairedDevice;
                        break;
                    }
                }
            }

            // When nothing matches, or nothing was saved, the preference is cleared so later
            // launches stop looking for that printer.
            if (device == null) {
                defaultPrinterAddress = null;
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("defaultPrinterAddress", null);
                editor.apply();
            } else {
                // The result code is ignored here, so a failed automatic reconnect shows no error
                // toast.
                connect(device);
            }
        }

        // This filter is registered even when the device has no Bluetooth adapter.
        IntentFilter filter = new IntentFilter();

        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Shown when no page URL is saved; Save stores the typed text as entered and loads it, and
     * Cancel leaves the WebView empty.
     */
    private void checkPaginaAcesso() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Favor Digitar a página de acesso!");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // Prefilled from a string resource with the cursor at the end, so typing appends to it.
        input.setText(getString(R.string.text_http));
        input.setSelection(input.getText().toString().length());

        builder.setView(input);

        builder.setPositiveButton("Salvar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pageUrl = input.getText().toString();

                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("pageUrl", pageUrl);
                editor.apply();

                webView.loadUrl(pageUrl);

            }
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();

        // Asks for the keyboard at once so the user can type without tapping the field.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    private void checkConnectPrinter() {
        // Only a warning; the empty OK handler just closes it, and nothing is blocked.
        if (connector == null || connector.isDisconnected()) {
            AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
            alertDialog.setTitle("Aviso");
            alertDialog.setMessage("Para imprimir, favor conectar a impressora!");
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.setIcon(R.mipmap.ic_launcher);
            alertDialog.show();
        }
    }

    public ViewGroup getPrintLayout() {
        return printLayout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must come before configureWebView, which passes mainContext to WebAppInterface.
        mainContext = this;

        checkStoragePermissions();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the print dialog attaches it, and doPositiveClick and
        // doNegativeClick detach it again.
        printLayout = (LinearLayout) inflater.inflate(R.layout.print, null);

        webView = findViewById(R.id.webView);
        configureWebView(webView);

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Read before setupBluetooth, which tries to reconnect to this address.
        defaultPrinterAddress = settings.getString("defaultPrinterAddress", null);

        setupBluetooth();

        String pageUrlStored = settings.getString("pageUrl", "");
        // With no saved page, an incoming link is loaded straight away but not saved; without one,
        // the user is asked for the page.
        if (("").equals(pageUrlStored)) {
            // Passing the empty stored URL makes isSiteUrl accept any http or https link.
            if (Intent.ACTION_SEND.equals(getIntent().getAction()) && isSiteUrl(getIntent().getStringExtra(Intent.EXTRA_TEXT), pageUrlStored)) {

                pageUrl = getIntent().getStringExtra(Intent.EXTRA_TEXT);
                webView.loadUrl(pageUrl);
            } else if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && isSiteUrl(getIntent().getData().toString().replace("gardario://", ""), pageUrlStored)) {
                //handle the uri
                pageUrl = getIntent().getData().toString().replace("gardario://", "");
                webView.loadUrl(pageUrl);
            } else {
                checkPaginaAcesso();
            }
        } else {
            pageUrl = settings.getString("pageUrl", "");

            if (Intent.ACTION_SEND.equals(getIntent().getAction()) && isSiteUrl(getIntent().getStringExtra(Intent.EXTRA_TEXT), pageUrlStored)) {
                pageUrl = getIntent().getStringExtra(Intent.EXTRA_TEXT);
            } else if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && isSiteUrl(getIntent().getData().toString().replace("gardario://", ""), pageUrlStored)) {
                //handle the uri
                pageUrl = getIntent().getData().toString().replace("gardario://", "");
            }

            // When the activity is recreated, onRestoreInstanceState restores WebView history
            // instead, and the printer warning is not shown again.
            if (savedInstanceState == null) {
                webView.loadUrl(pageUrl);
                checkConnectPrinter();
            }
        }
    }

    // um link de fora só abre páginas http(s), e do site da página de acesso quando ela já foi salva
    private static boolean isSiteUrl(String url, String pageUrlStored) {
        // A null url becomes an empty string, which has no scheme and so returns false.
        Uri uri = Uri.parse(url == null ? "" : url);
        if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        // Host comparison ignores case and a missing host fails; for example, http on host H is
        // accepted when the saved page is https on host h, because only the host of the saved page
        // is compared.
        return ("").equals(pageUrlStored) || (uri.getHost() != null && uri.getHost().equalsIgnoreCase(Uri.parse(pageUrlStored).getHost()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in setupBluetooth.
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves WebView history into the bundle; onRestoreInstanceState puts it back.
        webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void saveBitmap(Bitmap b) {
        // The name has minute resolution, so saves made within the same minute reuse one file
        // name.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH).format(new Date());
        File file = new File(getPublicFbetPicturesStorageDir(), timeStamp + ".jpg");

        try {
            FileOutputStream fos = new FileOutputStream(file);
            // The JPEG file is written at full quality, while insertImage adds a separate copy to
            // MediaStore; the URI returned for that copy is what gets shared.
            b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            String path = MediaStore.Images.Media.insertImage(getApplicationContext().getContentResolver(), b, "Cupom", null);

            fos.close();

            // The toast shows the path of the file on external storage, not the MediaStore URI.
            Toast.makeText(mainContext, file.getAbsolutePath(), Toast.LENGTH_SHORT).show();

            Uri imageUri = Uri.parse(path);

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("*/*");
            // Adds the share page URL captured in onPageFinished.
            share.putExtra(Intent.EXTRA_TEXT, "Este é seu bilhete. Caso você tenha algum problema na visualização, ele também pode ser acessado em:\n " + nomeBilhete);
            share.putExtra(Intent.EXTRA_STREAM, imageUri);
            startActivity(Intent.createChooser(share, "Enviar bilhete"));

            Log.d("Top Brasil", "IMAGEM SALVA");
        } catch (IOException e) {
            // Only IOException is caught; the file and the MediaStore entry may already exist when
            // it is logged.
            Log.e("Top Brasil", e.getMessage(), e);
        }
    }

    private File getPublicFbetPicturesStorageDir() {
        // Get the directory for the user's public pictures directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), APP_CODENAME);

        // mkdirs also returns false when the folder already exists, so this is logged on every
        // save after the first, and the folder is returned either way.
        if (!file.mkdirs()) {
            Log.e("Top Brasil", "Directory not created");
        }
        return file;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through WebView history first and closes the activity only from the first
        // page.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns false when no connection exists; otherwise the bytes go through
     * Helper.utf8ToCp850Bytes and the result is whatever sendData reports.
     */
    private boolean printText(byte[] utf8ContentToPrint) {
        if (connector == null || connector.isDisconnected()) {
            return false;
        } else {
            return sendData(Helper.utf8ToCp850Bytes(utf8ContentToPrint));
        }
    }

    public void updateDeviceList() {
        // Rebuilt from bonded devices only; the spinner names come from the same list, so
        // positions line up, and the selection returns to the first entry.
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        if (pairedDevices != null) {
            bluetoothDevices.clear();
            bluetoothDevices.addAll(pairedDevices);

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    R.layout.simple_spinner_item, Helper.getBluetoothDeviceNames(bluetoothDevices));

            adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

            deviceSpinner.setAdapter(adapter);
            deviceSpinner.setSelection(0);
        }
    }

    /**
     * Bluetooth off: only the enable button is shown.
     */
    private void showDisabled() {
        showToast(getString(R.string.text_bluetooth_disabled));
        enableButton.setVisibility(View.VISIBLE);
        connectButton.setVisibility(View.GONE);
        deviceSpinner.setVisibility(View.GONE);
    }

    private void showEnabled() {
        showToast(getString(R.string.text_bluetooth_enabled));

        enableButton.setVisibility(View.GONE);
        connectButton.setVisibility(View.VISIBLE);
        deviceSpinner.setVisibility(View.VISIBLE);
    }

    /**
     * Only disables the controls; it does not hide them.
     */
    private void showUnsupported() {
        showToast(getString(R.string.text_no_bluetooth));

        connectButton.setEnabled(false);
        deviceSpinner.setEnabled(false);
    }

    private void showConnected() {
        showToast(getString(R.string.text_connected));
    }

    private void showDisconnected() {
        showToast(getString(R.string.text_disconnected));
    }

    /**
     * On success restores the connect label and unlocks the spinner so another device can be
     * chosen; returns false when the connector throws.
     */
    private boolean disconnect() {
        try {
            connector.disconnect();

            connectButton.setText(getString(R.string.text_do_connect));
            deviceSpinner.setEnabled(true);

            return true;
        } catch (P25ConnectionException e) {
            return false;
        }
    }

    /**
     * Bonds only when the device has no bond at all, then tries to connect; on success the button
     * becomes disconnect and the spinner is locked.
     */
    private int connect(BluetoothDevice device) {
        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
            try {
                createBond(device);
            } catch (Exception e) {
                return CONNECT_BOND_ERR;
            }
        }

        try {
            connector.connect(device);
        } catch (P25ConnectionException e) {
            return CONNECT_ERR;
        }

        connectButton.setText(getString(R.string.text_do_disconnect));
        deviceSpinner.setEnabled(false);

        return CONNECT_SUCCESS;
    }

    /**
     * Works as a toggle: when disconnected it connects the selected device, otherwise it
     * disconnects; an empty device list does nothing.
     */
    private void connect() {
        if ((bluetoothDevices == null) || (bluetoothDevices.size() == 0)) {
            return;
        }

        if (connector.isDisconnected()) {
            // The spinner position indexes bluetoothDevices directly, relying on updateDeviceList
            // having built both from one list.
            BluetoothDevice device = bluetoothDevices.get(deviceSpinner.getSelectedItemPosition());
            int connectResultCode = connect(device);

            if (connectResultCode == CONNECT_BOND_ERR) {
                showToast(getString(R.string.text_pairing_failure));
            } else if (connectResultCode == CONNECT_ERR) {
                showToast(getString(R.string.text_error));
            } else {
                // Saving the address lets setupBluetooth reconnect to this printer on the next
                // launch.
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("defaultPrinterAddress", device.getAddress());
                editor.apply();
                defaultPrinterAddress = device.getAddress();

                showConnected();
            }
        } else {
            if (disconnect()) {
                // A manual disconnect clears the saved printer, so no automatic reconnect is tried
                // later.
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("defaultPrinterAddress", null);
                editor.apply();
                defaultPrinterAddress = null;

                showDisconnected();
            } else {
                showToast(getString(R.string.text_error));
            }
        }
    }

    /**
     * Calls BluetoothDevice.createBond through reflection; any exception is logged and rethrown,
     * and connect turns it into CONNECT_BOND_ERR.
     */
    private void createBond(BluetoothDevice btDevice) throws Exception {
        try {
            Class<?> bluetoothDeviceClass = Class.forName("android.bluetooth.BluetoothDevice");
            Method createBondMethod = bluetoothDeviceClass.getMethod("createBond");
            createBondMethod.invoke(btDevice);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns true when the connector accepts the data and false on P25ConnectionException, after
     * printing the stack trace.
     */
    private boolean sendData(byte[] data) {
        try {
            connector.sendData(data);
            return true;
        } catch (P25ConnectionException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opens FragmentDialog with the print text; its buttons are expected to call back into
     * doPositiveClick or doNegativeClick.
     */
    private void showDialog() {
        FragmentDialog fragmentDialog = FragmentDialog.newInstance(getString(R.string.text_impressao));
        fragmentDialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * printLayout is detached from its parent so it can be attached again later, since a view can
     * have only one parent; this path commits with commitAllowingStateLoss.
     */
    public void doPositiveClick() {
        FragmentDialog fragmentDialog = new FragmentDialog();
        getSupportFragmentManager().beginTransaction()
                .remove(fragmentDialog)
                .commitAllowingStateLoss();
        if (printLayout.getParent() != null) {
            ((ViewGroup) printLayout.getParent()).removeView(printLayout);
        }
    }

    /**
     * Same cleanup as doPositiveClick, but with a plain commit, which throws if the activity state
     * has already been saved.
     */
    public void doNegativeClick() {
        FragmentDialog fragmentDialog = new FragmentDialog();
        getSupportFragmentManager().beginTransaction()
                .remove(fragmentDialog)
                .commit();
        if (printLayout.getParent() != null) {
            ((ViewGroup) printLayout.getParent()).removeView(printLayout);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Renders the HTML last stored by processHTML and shares it as an image.
            case R.id.action_share:
                screenshot();

                return true;
            // Prefilled with the saved URL; Save stores the new text and loads it without the
            // isSiteUrl check used for incoming links.
            case R.id.action_settings:
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.text_type_pageurl));

                final EditText input = new EditText(this);
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                input.setText(settings.getString("pageUrl", ""));
                input.setSelection(input.getText().toString().length());

                builder.setView(input);

                builder.setPositiveButton(getString(R.string.text_do_save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pageUrl = input.getText().toString();

                        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("pageUrl", pageUrl);
                        editor.apply();

                        webView.loadUrl(pageUrl);

                    }
                });
                builder.setNegativeButton(R.string.text_do_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();

                return true;
            // Only opens the print dialog; bytes are sent when a print page finishes loading and
            // calls processHTML.
            case R.id.action_print:
                showDialog();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);

        MenuItem setItem = menu.findItem(R.id.action_settings);
        MenuItem shareItem = menu.findItem(R.id.action_share);

        // state 1 swaps settings for share; other menu items keep their visibility from the menu
        // resource.
        if (state == 1) {
            setItem.setVisible(false);
            shareItem.setVisible(true);
        } else {
            setItem.setVisible(true);
            shareItem.setVisible(false);
        }

        return true;
    }

    /**
     * Exposed to pages as "Android"; start() does nothing, and the stored context is never read.
     */
    private class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void start(){

        }
    }

    /**
     * Exposed to pages as "HTMLOUT"; holds the last HTML or text a page passed in, read later by
     * screenshot().
     */
    private class LoadListener{
        private String html;

        String getHtml(){
            return html;
        }

        @JavascriptInterface
        public void processHTML(String option, String html){
            // Stored for every option; 'share' only stores it, and the user then starts the share
            // from the menu.
            this.html = html;

            if ("print".equals(option)) {
                // The parsed text goes to printText; the toast tells whether it was sent or no
                // printer was connected.
                if (printText(Helper.parseTextoCodificado(html, 32))) {
                    showToast(getString(R.string.text_printing));
                } else {
                    showToast(getString(R.string.text_noprinter));
                }
            }
        }
    }
}

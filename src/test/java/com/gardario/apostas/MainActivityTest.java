/*
 * Robolectric tests that drive MainActivity end to end: the access-page dialog and its saved
 * preference, incoming links, back navigation and recreation, the printer dialog with its
 * Bluetooth broadcasts, and the page's print and share answers. The helpers do what the WebView
 * under Robolectric cannot do. finishPage plays the client's page-finished callback, pageAnswers
 * calls the JavaScript interface as the page would, and written reads back the bytes sent to the
 * printer's shadow socket. AsyncTasks run inline, and every step that posts work is followed by
 * idle, so the assertions see the finished state.
 */
package com.gardario.apostas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PAGE = "http://localhost/apostas";
    private static final String PRINTER = "00:11:22:33:44:55";

    @Before
    public void setUp() {
        // With AsyncTasks run on the calling thread, the printer connection completes inside
        // connect. After the next idle its result has been delivered.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every test starts with storage permission granted and Bluetooth on. Tests that need
        // Bluetooth off or unsupported change the shadow after this.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private static ActivityController<MainActivity> start(Intent intent) {
        // setup moves the activity through creation to resumed. The idle after it lets the dialogs
        // and page loads posted during start-up happen before any assertion.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    private static MainActivity launch() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences prefs() {
        // The file name and the pageUrl and defaultPrinterAddress keys must match what
        // MainActivity uses; otherwise savePage and the assertions would work on a different
        // store.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.gardario.apostas.Preferences", Context.MODE_PRIVATE);
    }

    private static void savePage() {
        prefs().edit().putString("pageUrl", PAGE).commit();
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    private static String loadedUrl(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static BluetoothDevice pairPrinter() {
        // The printer is registered as the adapter's only bonded device, named P25. The printer
        // dialog's spinner and the reconnect at start both find it there.
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance(PRINTER);
        shadowOf(printer).setName("P25");
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        return printer;
    }

    private static BluetoothSocket socket(BluetoothDevice printer) throws Exception {
        // The UUID is random because these tests rely on the shadow device returning the same
        // socket whatever UUID is asked for. That lets them reach the socket the activity opened.
        return printer.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    private static AlertDialog openPrinterDialog(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_print);
        idle();
        // Takes whatever dialog was shown last and casts it, so the print menu item must show an
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // the page's part: the WebView under Robolectric loads nothing, so the test finishes the page
    private static void finishPage(MainActivity activity, String url) {
        shadowOf(webView(activity)).getWebViewClient().onPageFinished(webView(activity), url);
        idle();
    }

    private static void pageAnswers(MainActivity activity, String option, String text) throws Exception {
        Object htmlOut = shadowOf(webView(activity)).getJavascriptInterface("HTMLOUT");
        Method processHTML = htmlOut.getClass().getMethod("processHTML", String.class, String.class);
        // Reflection reaches processHTML on whatever object was registered as HTMLOUT.
        // setAccessible lets the invoke work even when that object's class is not public.
        processHTML.setAccessible(true);
        processHTML.invoke(htmlOut, option, text);
        idle();
    }

    private static Menu optionsMenu(MainActivity activity) {
        // A fresh RoboMenu each call, so item visibility reflects the activity's state at that
        // moment.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private static byte[] written(BluetoothDevice printer) throws Exception {
        InputStream sink = shadowOf(socket(printer)).getOutputStreamSink();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Copies only the bytes already buffered in the sink. With nothing sent, available is 0 at
        // once and the result is empty.
        while (sink.available() > 0) {
            bytes.write(sink.read());
        }
        return bytes.toByteArray();
    }

    @Test
    public void startAsksForTheAccessPageAndLoadsIt() {
        MainActivity activity = launch();
        AlertDialog dialog = latestDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        assertEquals("http://", input.getText().toString());

        input.setText(PAGE);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(PAGE, prefs().getString("pageUrl", null));
        assertEquals(PAGE, loadedUrl(activity));
    }

    @Test
    public void cancellingTheAccessPageSavesNothing() {
        MainActivity activity = launch();
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        // Cancelling only dismisses the dialog; nothing is stored and nothing is loaded.
        assertFalse(latestDialog().isShowing());
        assertNull(prefs().getString("pageUrl", null));
        assertNull(loadedUrl(activity));
    }

    @Test
    public void savedPageLoadsWarnsOfThePrinterAndBackGoesBackOrCloses() {
        savePage();
        MainActivity activity = launch();

        assertEquals(PAGE, loadedUrl(activity));
        assertEquals("Aviso", shadowOf(latestDialog()).getTitle());

        // With two history entries, the first back press calls goBack and leaves the activity
        // open. The second, with no earlier entry left, finishes it.
        shadowOf(webView(activity)).pushEntryToHistory(PAGE);
        shadowOf(webView(activity)).pushEntryToHistory(PAGE + "/bilhete");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationRestoresTheWebView() {
        savePage();
        // Started without the launcher category, and the saved page still loads. recreate must
        // bring back the last history entry together with its back stack.
        ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_MAIN));
        shadowOf(webView(controller.get())).pushEntryToHistory(PAGE);
        shadowOf(webView(controller.get())).pushEntryToHistory(PAGE + "/bilhete");
        controller.recreate();
        idle();

        assertEquals(PAGE + "/bilhete", webView(controller.get()).getUrl());
        assertTrue(webView(controller.get()).canGoBack());
    }

    @Test
    public void linksIntoTheAppOpenTheirUrlAndKeepTheSavedPage() {
        // Shared text holding a URL is loaded directly, even though no page is saved yet.
        MainActivity shared = start(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "http://localhost/bilhete/11")).get();
        assertEquals("http://localhost/bilhete/11", loadedUrl(shared));

        savePage();
        MainActivity linked = start(new Intent(Intent.ACTION_VIEW, Uri.parse("gardario://http://localhost/bilhete/12"))).get();
        assertEquals("http://localhost/bilhete/12", loadedUrl(linked));
        assertEquals(PAGE, prefs().getString("pageUrl", null));

        // The link points to a host other than localhost, so it is not loaded and the saved page
        // is shown instead.
        MainActivity elsewhere = start(new Intent(Intent.ACTION_VIEW, Uri.parse("gardario://http://outro.site/pagina"))).get();
        assertEquals(PAGE, loadedUrl(elsewhere));
    }

    @Test
    public void withoutBluetoothTheSavedPageStillLoadsAndPrintingSaysThereIsNoPrinter() throws Exception {
        // The static flag makes the shadow adapter report no Bluetooth. The page must still load,
        // and printing must end in a toast instead of a crash.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        savePage();
        MainActivity activity = launch();
        assertEquals(PAGE, loadedUrl(activity));
        assertEquals("Aviso", shadowOf(latestDialog()).getTitle());

        // !LP is just some print text here; without a printer, nothing of it is sent.
        pageAnswers(activity, "print", "!LP");
        assertEquals("Nenhuma impressora conectada", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsChangeThePageAddress() {
        savePage();
        MainActivity activity = launch();

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        AlertDialog dialog = latestDialog();
        assertEquals("Digite a página de acesso", shadowOf(dialog).getTitle());
        EditText input = (EditText) shadowOf(dialog).getView();
        assertEquals(PAGE, input.getText().toString());

        input.setText("http://localhost/outra");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("http://localhost/outra", prefs().getString("pageUrl", null));
        assertEquals("http://localhost/outra", loadedUrl(activity));
    }

    @Test
    public void printerDialogConnectsThePairedPrinterAndDisconnectsIt() throws Exception {
        BluetoothDevice printer = pairPrinter();
        MainActivity activity = launch();
        AlertDialog dialog = openPrinterDialog(activity);
        assertEquals("Impressão", shadowOf(dialog).getTitle());
        Spinner devices = dialog.findViewById(R.id.sp_device);
        Button connect = dialog.findViewById(R.id.btn_connect);
        assertEquals("P25", devices.getSelectedItem());

        connect.performClick();
        idle();
        // After the inline connect task and idle, the shadow socket reports connected. Connecting
        // also stores the printer's address as the default.
        assertTrue(socket(printer).isConnected());
        assertEquals(PRINTER, prefs().getString("defaultPrinterAddress", null));
        assertEquals("Desconectar", connect.getText().toString());

        connect.performClick();
        idle();
        assertFalse(socket(printer).isConnected());
        // Disconnecting forgets the default printer, so the next start will not try to reconnect
        // it.
        assertNull(prefs().getString("defaultPrinterAddress", null));
        assertEquals("Conectar", connect.getText().toString());
    }

    @Test
    public void printerDialogClosesWithEitherButtonAndOpensAgain() {
        MainActivity activity = launch();
        Button ok = openPrinterDialog(activity).getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, ok.getVisibility());
        // Both buttons only close the dialog. The final open checks that it can be shown again
        // with its content intact.
        ok.performClick();
        idle();
        openPrinterDialog(activity).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        AlertDialog dialog = openPrinterDialog(activity);
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.btn_connect));
    }

    @Test
    public void bluetoothOffOffersToEnableItAndItsBroadcastShowsThePrinters() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        MainActivity activity = launch();
        AlertDialog dialog = openPrinterDialog(activity);
        Button enable = dialog.findViewById(R.id.btn_enable);
        assertEquals(View.VISIBLE, enable.getVisibility());
        // With Bluetooth off, the dialog shows the enable button and hides connect.
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_connect).getVisibility());

        enable.performClick();
        // The system request to enable Bluetooth is started for a result. The test never answers
        // it and sends the state broadcast itself instead.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Pairing and enabling happen before the broadcast, so the receiver finds the printer when
        // it refreshes the dialog.
        pairPrinter();
        shadowOf(adapter).setEnabled(true);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertEquals(View.GONE, enable.getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_connect).getVisibility());
        assertEquals("P25", ((Spinner) dialog.findViewById(R.id.sp_device)).getSelectedItem());
    }

    @Test
    public void bondedBroadcastConnectsTheChosenPrinter() throws Exception {
        BluetoothDevice printer = pairPrinter();
        MainActivity activity = launch();

        // The broadcast carries no device extra, yet the paired printer ends up connected.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        idle();

        assertTrue(socket(printer).isConnected());
    }

    @Test
    public void startReconnectsTheRememberedPrinterOrForgetsOneNoLongerPaired() throws Exception {
        // At first the remembered address belongs to no bonded device, so start clears it. Once
        // the printer is paired, the same address is reconnected and kept.
        prefs().edit().putString("defaultPrinterAddress", PRINTER).commit();
        launch();
        assertNull(prefs().getString("defaultPrinterAddress", null));

        BluetoothDevice printer = pairPrinter();
        prefs().edit().putString("defaultPrinterAddress", PRINTER).commit();
        launch();
        assertTrue(socket(printer).isConnected());
        assertEquals(PRINTER, prefs().getString("defaultPrinterAddress", null));
    }

    @Test
    public void printPageSendsItsTicketToThePrinter() throws Exception {
        BluetoothDevice printer = pairPrinter();
        prefs().edit().putString("defaultPrinterAddress", PRINTER).commit();
        MainActivity activity = launch();

        // Finishing the imprimir-app page makes the activity ask the page for its print text
        // through the JavaScript bridge. The test then answers in the page's place.
        finishPage(activity, PAGE + "/imprimir-app?id=123");
        assertTrue(loadedUrl(activity).startsWith("javascript:window.HTMLOUT.processHTML('print'"));
        // The answer uses CRLF line ends and a no-break space. They must come out as separate
        // ticket lines and a plain space.
        pageAnswers(activity, "print", "!AC~BILHETE 123~true\r\n!AE~Situação:\u00a0válido\r\n!LP");

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // ESC t 2 selects the code table, and ESC E 1 turns on bold because of the true. BILHETE
        // 123 is 11 characters; 32 minus 11 leaves 21 spaces, split as 10 on the left and 11 on
        // the right.
        expected.write(new byte[]{0x1B, 0x74, 0x02, 0x1B, 0x45, 0x01});
        expected.write("          BILHETE 123           \n".getBytes("US-ASCII"));
        // Each styled line ends with the style reset, and the next line starts by selecting the
        // code table again.
        expected.write(new byte[]{0x1B, 0x21, 0x00, 0x1D, 0x21, 0x00, 0x1B, 0x74, 0x02});
        // The accented letters each become a single byte rather than a UTF-8 pair, and the
        // no-break space is sent as a plain space.
        expected.write(new byte[]{'S', 'i', 't', 'u', 'a', (byte) 0x87, (byte) 0xC6, 'o', ':', ' ', 'v', (byte) 0xA0, 'l', 'i', 'd', 'o', '\n'});
        expected.write(new byte[]{0x1B, 0x21, 0x00, 0x1D, 0x21, 0x00});
        // !LP is a full line of 32 dashes, with no code-table or reset bytes around it.
        expected.write("--------------------------------\n".getBytes("US-ASCII"));
        assertArrayEquals(expected.toByteArray(), written(printer));
        assertEquals("Imprimindo…", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void printWithNoPrinterSendsNothingAndSaysSo() throws Exception {
        BluetoothDevice printer = pairPrinter();
        MainActivity activity = launch();

        pageAnswers(activity, "print", "!LP");

        // No printer was remembered, so nothing is connected and no byte reaches the socket.
        assertEquals(0, written(printer).length);
        assertEquals("Nenhuma impressora conectada", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharePageIsSavedAsAPictureAndShared() throws Exception {
        savePage();
        MainActivity activity = launch();
        String ticket = PAGE + "/share/77";

        finishPage(activity, ticket);
        assertTrue(loadedUrl(activity).startsWith("javascript:window.HTMLOUT.processHTML('share'"));
        Menu menu = optionsMenu(activity);
        // While a share page is shown, the menu offers share and hides settings. Finishing another
        // page brings settings back.
        assertTrue(menu.findItem(R.id.action_share).isVisible());
        assertFalse(menu.findItem(R.id.action_settings).isVisible());
        // This HTML is what Html2Bitmap turns into the picture. Under these tests the stub draws
        // its text only.
        pageAnswers(activity, "share", "<html><body><p>Bilhete 77</p>Valor: R$ 10,00</body></html>");

        shadowOf(activity).clickMenuItem(R.id.action_share);
        idle();

        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Top Brasil");
        // One share gives one file in a Top Brasil folder under public Pictures; the count assumes
        // the folder starts empty.
        assertEquals(1, folder.listFiles().length);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The picture goes out as a content URI, and the shared text ends with the ticket page's
        // address.
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(ticket));

        finishPage(activity, PAGE);
        assertTrue(optionsMenu(activity).findItem(R.id.action_settings).isVisible());
    }
}

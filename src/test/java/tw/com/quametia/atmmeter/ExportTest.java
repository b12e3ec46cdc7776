/*
 * Robolectric tests of exporting a connected meter's log to an .xls workbook. The log can be
 * shared through a chooser or saved to Downloads or to a folder picked in
 * DirectoryChooserActivity, and the app reports to a local debug server. Each test starts with one
 * logged reading and with external storage set to the parent of Downloads. The export work runs
 * off the main thread, so the tests wait for its wait dialog to close or for a started activity,
 * running the main looper meanwhile through waitUntil.
 */
package tw.com.quametia.atmmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.quametia.atmmeter.stubs.AppLauncher.connect;
import static tw.com.quametia.atmmeter.stubs.AppLauncher.idleMain;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import jxl.Sheet;
import jxl.Workbook;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import tw.com.quametia.atmmeter.database.LogList;
import tw.com.quametia.atmmeter.database.UserConfig;
import tw.com.quametia.atmmeter.stubs.DebugServer;
import tw.com.quametia.atmmeter.stubs.MeterStandIn;

public class ExportTest extends AppTestBase {

    @Rule
    public TemporaryFolder folders = new TemporaryFolder();

    private final MeterStandIn meter = new MeterStandIn("Pressure meter", "00:11:22:33:44:55");
    private DebugServer debugServer;
    private File downloads;
    private MainActivity main;
    private Intent request;

    @Before
    public void startWithOneLoggedReading() throws Exception {
        // The debug server listens on the port of debug_url, so the app's reports reach this test.
        debugServer = new DebugServer(new URL(RuntimeEnvironment.getApplication().getString(R.string.debug_url)).getPort());
        // As on a phone, Downloads lies under external storage.
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // With external storage set to the parent of Downloads, the share folder and the chooser's
        // start folder sit beside Downloads.
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        main = connect(meter);
        // A reading of 1234 with a full battery is sent and logged; in mbar the sheet shows it as
        // 12.3.
        meter.sendModel1(1234f, Battery.FULL);
        idleMain();
    }

    @After
    public void stopDebugServer() {
        debugServer.stop();
    }

    /** The title bar's export button, then an entry of export_array. */
    private void export(int entry) {
        main.findViewById(R.id.exportButton).performClick();
        // Entry 0 shares the log, and entry 1 asks where to save it.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(entry);
    }

    private void exportToFolder(int button) {
        // The folder dialog's positive button exports to the saved folder, or to Downloads when
        // none is saved. Its negative button opens the directory chooser.
        export(1);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        idleMain();
    }

    /** Waits for the export to close its wait dialog, which it does once the file is written. */
    private static void awaitExport() throws Exception {
        // The wait dialog is captured before waiting, because it is the latest dialog once the
        // export has started.
        final Dialog wait = ShadowDialog.getLatestDialog();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !wait.isShowing();
            }
        });
    }

    /** "Other" opens the chooser's own screen, which is driven as a user would; its result is handed back. */
    private DirectoryChooserActivity openChooser() {
        exportToFolder(DialogInterface.BUTTON_NEGATIVE);
        // getNextStartedActivityForResult takes the request off the queue. It is kept so that
        // returnFrom can answer it.
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DirectoryChooserActivity.class.getName(), request.getComponent().getClassName());
        return Robolectric.buildActivity(DirectoryChooserActivity.class, request).setup().get();
    }

    private void returnFrom(DirectoryChooserActivity chooser, int button) {
        chooser.findViewById(button).performClick();
        assertTrue(chooser.isFinishing());
        // Hands the chooser's result code and intent back to main as the answer to that request.
        shadowOf(main).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    @Test
    public void shareWritesTheLogToDownloadsAndOffersItByContentUri() throws Exception {
        export(0);
        // Sharing ends by starting a chooser activity, which the test waits for.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/excel", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The link is a content URI under the app's provider authority, not a file path.
        assertEquals("content", uri.getScheme());
        assertEquals("tw.com.quametia.atmmeter.provider", uri.getAuthority());
        // The name is the app name, the unit and a four-digit count, so the first mbar export is
        // 0001.
        assertEquals("PressureMeter_mbar_0001.xls", uri.getLastPathSegment());
        // The link is to the copy in the app's share folder.
        assertEquals("PressureMeter", uri.getPathSegments().get(uri.getPathSegments().size() - 2));

        // The sheet is named after the unit and holds a header row plus one row per reading, here
        // only one.
        Sheet sheet = Workbook.getWorkbook(new File(downloads, "PressureMeter_mbar_0001.xls")).getSheet("mbar");
        assertEquals("Date", sheet.getCell(0, 0).getContents());
        assertEquals("Value", sheet.getCell(1, 0).getContents());
        assertTrue(sheet.getCell(0, 1).getContents().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("12.3", sheet.getCell(1, 1).getContents());
        assertEquals(2, sheet.getRows());
        // Sharing also clears the meter's log.
        assertTrue(LogList.getLog(main, meter.address).isEmpty());
    }

    @Test
    public void exportToAFolderNumbersTheFilesPerUnitAndRemembersTheChosenFolder() throws Exception {
        // No folder is saved yet, so the file goes to Downloads.
        exportToFolder(DialogInterface.BUTTON_POSITIVE);
        awaitExport();
        idleMain();
        assertTrue(new File(downloads, "PressureMeter_mbar_0001.xls").exists());
        assertEquals("Export Success", ShadowToast.getTextOfLatestToast());

        // "Other" opens the chooser at external storage; Cancel returns without exporting.
        File chosen = new File(downloads.getParentFile(), "Chosen");
        assertTrue(chosen.mkdirs());
        // Cancel returns no folder, so no export runs, no wait dialog shows and the saved path
        // stays empty.
        returnFrom(openChooser(), R.id.btnCancel);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", UserConfig.getExportPath(main));

        // Tapping a listed folder enters it, and Confirm returns it: the export goes there.
        DirectoryChooserActivity chooser = openChooser();
        assertEquals(downloads.getParent(), ((TextView) chooser.findViewById(R.id.txtvSelectedFolder)).getText().toString());
        ListView folderList = (ListView) chooser.findViewById(R.id.directoryList);
        // Robolectric builds no list rows until asked to, so the rows are populated before the
        // search.
        shadowOf(folderList).populateItems();
        int row = 0;
        // Each row is a folder name. The loop finds the Chosen row wherever it sorts.
        while (!"Chosen".equals(folderList.getItemAtPosition(row))) {
            row++;
        }
        shadowOf(folderList).performItemClick(row);
        returnFrom(chooser, R.id.btnConfirm);
        awaitExport();
        // The mbar count goes on from 1 to 2 in the new folder, and that folder is saved as the
        // export path.
        assertTrue(new File(chosen, "PressureMeter_mbar_0002.xls").exists());
        assertEquals(chosen.getPath(), UserConfig.getExportPath(main));

        main.findViewById(R.id.psiButton).performClick();
        exportToFolder(DialogInterface.BUTTON_POSITIVE);
        awaitExport();
        // Switching to psi starts a separate count at 0001, and the export goes to the saved
        // folder again.
        assertTrue(new File(chosen, "PressureMeter_psi_0001.xls").exists());
    }

    @Test
    public void theStartAndAFailedExportReachTheDebugServer() throws Exception {
        // The app reports "start!!!" on starting, before any export.
        assertEquals("start!!!", debugServer.reports.poll(10, TimeUnit.SECONDS));

        // The saved export folder is a file, so writing there fails.
        File notAFolder = folders.newFile("file");
        UserConfig.setExportPath(main, notAFolder.getPath());
        exportToFolder(DialogInterface.BUTTON_POSITIVE);

        String report = debugServer.reports.poll(10, TimeUnit.SECONDS);
        // The failure report names the file that could not be written.
        assertTrue(report, report.contains("PressureMeter_mbar_0001.xls"));
        idleMain();
        assertEquals("Export failed", ShadowToast.getTextOfLatestToast());
        // A failed export still closes the wait dialog and shows Export failed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}

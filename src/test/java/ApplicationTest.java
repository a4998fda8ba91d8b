/*
 * Tests the licence window end to end by starting the real application on its own thread and
 * driving one shared window. Widgets are read and changed only through syncExec or asyncExec on
 * the display's thread. Native dialogs are found by searching X windows with xdotool and closed
 * with keystrokes. Generated licences are decrypted with the application's seed and checked as
 * JSON. All tests share the static state set up once in startWindow, so each test first sets the
 * fields it relies on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import oshi.SystemInfo;

/**
 * Drives the window of Application.main under Xvfb: controls by their index in
 * creation order, native dialogs answered from the keyboard through xdotool.
 */
public class ApplicationTest {

	/**
	 * Positions in the shell's child array; any change to the order in which the window creates
	 * its controls breaks every lookup.
	 */
	static final int CPU = 1, DISK = 3, MAINBOARD = 5, DATE = 7, CHANGE_DATE = 8, FILE = 10, FILE_SELECT = 11,
			IMPORT = 12, LOCAL_COMPUTER_INFO = 13, GENERATE = 14;
	static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	static Display display;
	static Shell shell;
	static Control[] controls;
	static String startDate, startFile;
	static File dir;
	/**
	 * X window id of the main window, which dialogs() leaves out.
	 */
	static String mainWindow;

	@BeforeClass
	public static void startWindow() throws Exception {
		// As a daemon thread, the UI thread does not keep the JVM alive once the tests end.
		Thread ui = new Thread(() -> Application.main(new String[0]));
		ui.setDaemon(true);
		ui.start();
		// Before mainWindow is set, remove(null) in dialogs() removes nothing, so the first
		// visible window found is the main one.
		waitFor(() -> dialogs().size() > 0); // the main window, while mainWindow is unknown
		mainWindow = dialogs().get(0);
		display = Display.findDisplay(ui);
		// Widgets may only be touched on the display's thread, hence every read goes through sync.
		shell = sync(() -> display.getShells()[0]);
		controls = sync(shell::getChildren);
		// The starting values are saved before any test edits the fields, because test order is
		// not fixed.
		startDate = text(DATE);
		startFile = text(FILE);
		dir = Files.createTempDirectory("license").toFile();
	}

	@Test
	public void windowStartsWithTomorrowAndLicenceInHome() {
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		assertEquals(sdf.format(tomorrow.getTime()), startDate);
		assertEquals(System.getProperty("user.home") + File.separator + "license.lic", startFile);
	}

	@Test
	public void chooseOutputFolder() throws Exception {
		set(FILE, "");
		press(FILE_SELECT);
		answer(dir.getPath());
		waitFor(() -> text(FILE).equals(dir.getPath() + File.separator + "license.lic"));
	}

	@Test
	public void importMachineIdsAndRejectBadFiles() throws Exception {
		File ids = new File(dir, "ids.json");
		Files.writeString(ids.toPath(), "{\"cpuId\":\"C2\",\"diskId\":\"D2\",\"mainboardId\":\"M2\"}");
		set(FILE, "");
		press(IMPORT);
		answer(ids.getPath());
		// The import is taken as finished once the file field becomes the JSON file's folder plus
		// license.lic.
		waitFor(() -> text(FILE).equals(dir.getPath() + File.separator + "license.lic"));
		assertEquals(List.of("C2", "D2", "M2"), List.of(text(CPU), text(DISK), text(MAINBOARD)));

		// A file with an empty cpuId must bring up an error box and leave the fields from the
		// previous import (D2, M2) unchanged.
		Files.writeString(ids.toPath(), "{\"cpuId\":\"\",\"diskId\":\"D3\",\"mainboardId\":\"M3\"}");
		press(IMPORT);
		answer(ids.getPath());
		answer(null);
		assertEquals(List.of("D2", "M2"), List.of(text(DISK), text(MAINBOARD)));

		// Malformed JSON only has to bring up a box that can be closed.
		Files.writeString(ids.toPath(), "not json");
		press(IMPORT);
		answer(ids.getPath());
		answer(null);
	}

	@Test
	public void readThisMachinesIds() throws Exception {
		set(CPU, "");
		set(DISK, "");
		set(MAINBOARD, "");
		// A real pointer click is sent at offset (60, 15) inside the button, converted to screen
		// coordinates by display.map.
		Point button = sync(() -> display.map(controls[LOCAL_COMPUTER_INFO], null, 60, 15));
		xdotool("mousemove", "" + button.x, "" + button.y, "click", "1");
		// The wait ends once the mainboard field is filled again.
		waitFor(() -> !text(MAINBOARD).isEmpty());
		assertEquals(new SystemInfo().getHardware().getProcessor().getProcessorIdentifier().getProcessorID(), text(CPU));
		assertFalse(text(DISK).isEmpty());
	}

	@Test
	public void generateLicence() throws Exception {
		set(DATE, startDate);
		assertEquals(Map.of("cpuId", "C1", "diskId", "D1", "mainboardId", "M1", "licenseDate", startDate), generate());
	}

	@Test
	public void generateRejectsEmptyIdBadDateAndEmptyFile() throws Exception {
		File licence = new File(dir, "license.lic");
		// Each pair changes one field of an otherwise valid form: empty CPU id, today's date, a
		// slash-separated date and an empty file. An error box must close and no licence may be
		// written.
		int[] fields = { CPU, DATE, DATE, FILE };
		String[] values = { "", sdf.format(new Date()), "2099/12/31", "" };
		for (int i = 0; i < fields.length; i++) {
			licence.delete();
			fill(licence);
			set(DATE, startDate);
			set(fields[i], values[i]);
			press(GENERATE);
			answer(null);
			assertFalse(values[i], licence.exists());
		}
	}

	@Test
	public void pickLicenceDateFromCalendar() throws Exception {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, 10);
		String picked = sdf.format(day.getTime());
		// Counting the child shells first makes the calendar dialog the one at index opened.
		int opened = sync(() -> shell.getShells().length);
		press(CHANGE_DATE);
		waitFor(() -> sync(() -> shell.getShells().length) > opened);
		Shell dialog = sync(() -> shell.getShells()[opened]);
		DateTime calendar = (DateTime) sync(() -> dialog.getChildren()[0]);
		display.syncExec(() -> {
			calendar.setDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
			// The selection event alone must copy the date into the field; the FocusOut that
			// follows must hide the dialog and re-enable the date field.
			calendar.notifyListeners(SWT.Selection, new Event());
		});
		assertEquals(picked, text(DATE));
		display.syncExec(() -> calendar.notifyListeners(SWT.FocusOut, new Event()));
		assertEquals(picked, text(DATE));
		assertFalse(sync(dialog::isVisible));
		assertTrue(sync(controls[DATE]::isEnabled));
		assertEquals(picked, generate().get("licenseDate"));
	}

	/** Fills the id fields and the file field, presses Generate, closes the information box and decrypts the licence. */
	static Map<?, ?> generate() throws Exception {
		File licence = new File(dir, "license.lic");
		licence.delete();
		fill(licence);
		press(GENERATE);
		answer(null);
		// length() is 0 while the file is missing, so this waits until the window's thread has
		// written it.
		waitFor(() -> licence.length() > 0);
		// These steps mirror SymmetricEncoder in reverse, so a licence that decrypts and parses
		// here round-trips.
		byte[] key = MessageDigest.getInstance("SHA-256").digest(Application.AES_SEED.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		byte[] json = cipher.doFinal(Base64.getDecoder().decode(Files.readString(licence.toPath())));
		return new ObjectMapper().readValue(json, Map.class);
	}

	static void fill(File licence) {
		set(CPU, "C1");
		set(DISK, "D1");
		set(MAINBOARD, "M1");
		set(FILE, licence.getPath());
	}

	static String text(int control) {
		return sync(() -> ((Text) controls[control]).getText());
	}

	static void set(int control, String text) {
		display.syncExec(() -> ((Text) controls[control]).setText(text));
	}

	/** Presses a button; its handler may block in a native dialog, so the call returns at once. */
	static void press(int button) {
		// syncExec would block the test thread until a dialog opened by the handler closes, yet
		// only the test thread can close it.
		display.asyncExec(() -> controls[button].notifyListeners(SWT.Selection, new Event()));
	}

	@SuppressWarnings("unchecked")
	static <T> T sync(Supplier<T> supplier) {
		// The one-element array lets the lambda pass its result out, since a lambda cannot assign
		// a local variable.
		Object[] result = new Object[1];
		display.syncExec(() -> result[0] = supplier.get());
		return (T) result[0];
	}

	/**
	 * Waits for a native dialog, gives it the keyboard, answers it (a file chooser
	 * with ctrl+L and the path) with Enter, and waits until it has closed.
	 */
	static void answer(String path) throws Exception {
		waitFor(() -> !dialogs().isEmpty());
		String dialog = dialogs().get(0);
		// If Enter misses the dialog, for example because it did not get focus, the keys are sent
		// again after a 2-second wait, and the test fails after 10 tries.
		for (int tries = 0; dialogs().contains(dialog); tries++) {
			assertTrue("the dialog stays open", tries < 10);
			xdotool("windowfocus", dialog);
			if (path != null) {
				// ctrl+L opens the chooser's location field and ctrl+a selects its text, so the
				// typed path replaces it.
				xdotool("key", "ctrl+l", "ctrl+a");
				xdotool("type", path);
			}
			xdotool("key", "Return");
			within(2000, () -> !dialogs().contains(dialog));
		}
	}

	/** The visible top-level X windows of this program but its main window. */
	static List<String> dialogs() throws Exception {
		// --maxdepth 1 keeps the search to top-level windows; the output is window ids separated
		// by whitespace.
		Process p = new ProcessBuilder("xdotool", "search", "--maxdepth", "1", "--onlyvisible", "--class", "SWT").start();
		List<String> windows = new ArrayList<>(List.of(new String(p.getInputStream().readAllBytes()).split("\\s+")));
		// An empty output splits into a single empty string, which is dropped here.
		windows.remove("");
		windows.remove(mainWindow);
		return windows;
	}

	static void xdotool(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of("xdotool"));
		command.addAll(List.of(args));
		// Waiting for each xdotool process keeps the keystrokes in order.
		new ProcessBuilder(command).inheritIO().start().waitFor();
	}

	interface Check {
		boolean ok() throws Exception;
	}

	/**
	 * The check runs at least once, then every 100 ms until it passes (true) or the deadline is
	 * exceeded (false).
	 */
	static boolean within(long millis, Check check) throws Exception {
		for (long end = System.currentTimeMillis() + millis; !check.ok(); Thread.sleep(100)) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
		}
		return true;
	}

	static void waitFor(Check check) throws Exception {
		assertTrue("timed out", within(30000, check));
	}
}

/*
 * A desktop window that collects a machine's CPU, disk and mainboard identifiers plus an expiry
 * date, then writes them as an encrypted license file. The identifiers come either from an
 * existing JSON file the user picks or from SerialNumberUtil for the local machine. The date field
 * defaults to tomorrow and can be changed through a pop-up calendar, and the output path defaults
 * to license.lic in the user's home directory. Pressing the last button checks every field in
 * order, serializes them to JSON, encrypts the JSON through SymmetricEncoder.AESEncode with
 * AES_SEED and writes the result to the chosen path. All work happens inside listeners on the
 * single SWT UI thread.
 */
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Application {

	/**
	 * Key seed handed to SymmetricEncoder.AESEncode when the license text is encrypted; it is the
	 * only key input this class supplies.
	 */
	public static final String AES_SEED = "";

	/**
	 * Builds every widget with absolute bounds, wires the listeners, then runs the SWT event loop
	 * until the window is closed.
	 */
	public static void main(String[] args) {
		Display display = new Display();
		Shell shell = new Shell(display);

		shell.setSize(420, 400);
		shell.setText("");

		Label cpuIdlabel = new Label(shell, SWT.NONE);
		cpuIdlabel.setText("Cpu Id:");
		cpuIdlabel.setBounds(10, 37, 70, 21);

		Text cpuIdText = new Text(shell, SWT.BORDER);
		cpuIdText.setBounds(85, 37, 300, 21);
		cpuIdText.setEditable(false);

		Label diskIdlabel = new Label(shell, SWT.NONE);
		diskIdlabel.setText("");
		diskIdlabel.setBounds(10, 67, 70, 21);

		Text diskIdText = new Text(shell, SWT.BORDER);
		diskIdText.setBounds(85, 67, 300, 21);
		diskIdText.setEditable(false);

		Label mainboardIdlabel = new Label(shell, SWT.NONE);
		mainboardIdlabel.setText("");
		mainboardIdlabel.setBounds(10, 97, 70, 21);

		Text mainboardIdText = new Text(shell, SWT.BORDER);
		mainboardIdText.setBounds(85, 97, 300, 21);
		mainboardIdText.setEditable(false);

		Label licenseDateLabel = new Label(shell, SWT.NONE);
		licenseDateLabel.setText("\u93ba\u581f\u6f48\u93c3\u30e6\u6e61:");
		licenseDateLabel.setBounds(10, 127, 70, 21);

		Text dateText = new Text(shell, SWT.BORDER);
		dateText.setBounds(85, 127, 275, 21);
		// The same formatter is shared by the calendar listeners, so the date field always holds
		// yyyy-MM-dd text that the generate handler can parse back.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		// Tomorrow is the default because the generate handler rejects any date not strictly after
		// now. The parsed value is midnight of that day, so picking today's date always fails the
		// check.
		c.add(Calendar.DAY_OF_YEAR, 1);
		dateText.setText(sdf.format(c.getTime()));
		dateText.setEditable(false);

		Button changeDateButton = new Button(shell, SWT.NONE);
		changeDateButton.setBounds(365, 127, 21, 21);
		changeDateButton.setText("");

		Label fileLabel = new Label(shell, SWT.NONE);
		fileLabel.setText("");
		fileLabel.setBounds(10, 157, 70, 21);

		Text fileText = new Text(shell, SWT.BORDER);
		fileText.setText(System.getProperty("user.home") + File.separator + "license.lic");
		fileText.setBounds(85, 157, 275, 21);

		Button fileSelectButton = new Button(shell, SWT.NONE);
		fileSelectButton.setText("");
		fileSelectButton.setBounds(365, 157, 21, 21);
		fileSelectButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				// A cancelled dialog returns null and leaves the path untouched. Otherwise the
				// file name is always license.lic inside the chosen folder.
				DirectoryDialog folderdlg = new DirectoryDialog(shell);
				folderdlg.setText("");
				folderdlg.setFilterPath("SystemDrive");
				folderdlg.setMessage("");

				String selecteddir = folderdlg.open();
				if (selecteddir == null) {
					return;
				}

				fileText.setText(selecteddir + File.separator + "license.lic");
				System.out.println("" + selecteddir);

			}
		});
		changeDateButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				// The date field stays disabled while the calendar pop-up is open and is
				// re-enabled only when the calendar loses focus.
				dateText.setEnabled(false);
				final Shell dialog = new Shell(shell, SWT.DIALOG_TRIM);
				dialog.setLayout(new GridLayout(1, false));
				dialog.setText("");
				// The size read here is the fresh shell's default size. pack() below replaces it
				// with the size that fits the calendar, so only x and y really decide the
				// placement.
				int height = dialog.getBounds().height;
				int width = dialog.getBounds().width;
				System.out.println(selectionEvent);
				Button b = (Button) selectionEvent.getSource();
				// Button location is relative to the window's client area, so adding the window's
				// screen position places the pop-up near the date button.
				int x = shell.getLocation().x + b.getLocation().x;
				int y = shell.getLocation().y + b.getLocation().y;
				dialog.setBounds(x, y, width, height);

				final DateTime calendar = new DateTime(dialog, SWT.CALENDAR);
				calendar.addSelectionListener(new SelectionAdapter() {

					@Override
					public void widgetSelected(SelectionEvent e) {
						System.out.println(e);
						System.out.println(" Calendar date selected (MM/DD/YYYY) =  " + (calendar.getMonth() + 1) + "" + calendar.getDay() + ""
								+ calendar.getYear());
						// DateTime months are zero-based, as GregorianCalendar months are, so the
						// month passes through unchanged. Only the console line adds 1 for
						// display.
						dateText.setText(sdf.format(new GregorianCalendar(calendar.getYear(), calendar.getMonth(), calendar.getDay()).getTime()));
					}
				});

				calendar.addFocusListener(new FocusAdapter() {

					@Override
					public void focusLost(FocusEvent e) {
						dateText.setText(sdf.format(new GregorianCalendar(calendar.getYear(), calendar.getMonth(), calendar.getDay()).getTime()));
						// The pop-up is hidden, not disposed, and each press of the button creates
						// a new one.
						dialog.setVisible(false);
						dateText.setEnabled(true);
					}

				});

				dialog.pack();
				dialog.open();
			}
		});

		Button computerInfo = new Button(shell, SWT.PUSH);
		computerInfo.setText("");
		computerInfo.setBounds(10, 205, 120, 30);
		computerInfo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Loads identifiers from a JSON file the user picks. The file is read as UTF-8 and
				// parsed into a string map whose keys cpuId, diskId and mainboardId fill the three
				// fields.
				FileDialog filedlg = new FileDialog(shell, SWT.OPEN);
				filedlg.setText("");
				filedlg.setFilterPath("SystemRoot");
				String selected = filedlg.open();

				if (selected == null) {
					return;
				}
				System.out.println("" + selected);
				try {
					byte[] bytes = Files.readAllBytes(Paths.get(new File(selected).toURI()));
					String license = new String(bytes, "utf-8");
					HashMap<String, String> licenseMap = new ObjectMapper().readValue(license, HashMap.class);
					cpuIdText.setText(licenseMap.get("cpuId"));
					// An empty cpuId stops here with an error box, before the disk and mainboard
					// fields or the output path are changed.
					if (licenseMap.get("cpuId").equals("")) {
						MessageBox dialog = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
						dialog.setText("");
						dialog.setMessage("");
						dialog.open();
						return;
					}
					diskIdText.setText(licenseMap.get("diskId"));
					mainboardIdText.setText(licenseMap.get("mainboardId"));
					// On success the output path moves to license.lic in the same folder as the
					// file that was read.
					fileText.setText(new File(selected).getParentFile().getAbsolutePath() + File.separator + "license.lic");
				} catch (IOException e1) {
					MessageBox dialog = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					dialog.setText("");
					dialog.setMessage("");
					dialog.open();
					e1.printStackTrace();
				}

			}
		});

		Button localComputerInfo = new Button(shell, SWT.PUSH);
		localComputerInfo.setText("");
		localComputerInfo.setBounds(138, 205, 120, 30);
		localComputerInfo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Fills the three identifier fields from the map's cpuId, diskId and mainboardId
				// entries, taking the values for the local machine.
				Map<String, String> allSn = SerialNumberUtil.getAllSn();
				cpuIdText.setText(allSn.get("cpuId"));
				diskIdText.setText(allSn.get("diskId"));
				mainboardIdText.setText(allSn.get("mainboardId"));
			}
		});

		Button ok = new Button(shell, SWT.PUSH);
		ok.setText("");
		ok.setBounds(266, 205, 120, 30);
		ok.addSelectionListener(new SelectionAdapter() {

			// Validates the fields in a fixed order (CPU, disk, mainboard, date, output path) and
			// stops at the first failure with an error box, so nothing is written unless every
			// check passes.
			@Override
			public void widgetSelected(SelectionEvent e) {
				String cpuId = cpuIdText.getText();
				if (cpuId == null || cpuId.isEmpty()) {
					MessageBox dialog = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					dialog.setText("");
					dialog.setMessage("");
					dialog.open();
					return;
				}

				String diskId = diskIdText.getText();
				if (diskId == null || diskId.isEmpty()) {
					MessageBox dialog = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					dialog.setText("");
					dialog.setMessage("");
					dialog.open();
					return;
				}
				String mainboardId = mainboardIdText.getText();
				if (mainboardId == null || mainboardId.isEmpty()) {
					MessageBox dialog = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					dialog.setText("");
					dialog.setMessage("");
					dialog.open();
					return;
				}
				String date = dateText.getText();
				if (date == null || date.isEmpty()) {
					MessageBox dialog = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					dialog.setText("");
					dialog.setMessage("");
					dialog.open();
					return;
				}

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				try {
					// SimpleDateFormat is lenient by default, so an out-of-range value such as
					// month 13 rolls forward into the next year instead of raising ParseException.
					Date licenseDate = sdf.parse(date);
					if (!licenseDate.after(new Date())) {
						MessageBox dialog = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
						dialog.setText("");
						dialog.setMessage("");
						dialog.open();
						return;
					}
				} catch (ParseException e1) {
					MessageBox dialog = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					dialog.setText("");
					dialog.setMessage("");
					dialog.open();
					return;
				}

				String licenseFile = fileText.getText();
				if (licenseFile == null || licenseFile.isEmpty()) {
					MessageBox dialog = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					dialog.setText("");
					dialog.setMessage("");
					dialog.open();
					return;
				}

				// These four keys make up the whole license content, and their values are the raw
				// field texts.
				Map<String, String> licenseMap = new HashMap<>();
				licenseMap.put("cpuId", cpuId);
				licenseMap.put("diskId", diskId);
				licenseMap.put("mainboardId", mainboardId);
				licenseMap.put("licenseDate", date);

				System.out.println(licenseMap);
				ObjectMapper om = new ObjectMapper();
				BufferedWriter bw = null;
				try {
					String licenseStr = om.writeValueAsString(licenseMap);
					// Only the encrypted form is written, so the JSON text never reaches the disk.
					String licenseAesStr = SymmetricEncoder.AESEncode(AES_SEED, licenseStr);
					File file = new File(licenseFile);
					if (!file.exists()) {
						file.createNewFile();
					}

					// FileWriter truncates an existing file, so an earlier license at this path is
					// replaced. A missing parent folder raises IOException, which only prints a
					// stack trace and shows no dialog.
					FileWriter fw = new FileWriter(file.getAbsoluteFile());
					bw = new BufferedWriter(fw);
					bw.write(licenseAesStr);
					// The success box opens before the finally block closes the writer. The
					// buffered text reaches the file only at that close.
					MessageBox dialog = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
					dialog.setText("");
					dialog.setMessage("" + file.getAbsolutePath());
					dialog.open();
				} catch (JsonProcessingException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				} finally {
					if (bw != null) {
						try {
							bw.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
			}

		});

		shell.open();
		// Standard SWT loop: it dispatches pending events and sleeps when the queue is empty,
		// until the main window is disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		display.dispose();
	}
}

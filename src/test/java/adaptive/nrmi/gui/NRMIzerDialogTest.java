/*
 * Tests the NRMIzer dialog end to end by running this class's main as a separate driver JVM that
 * finds the dialog's widgets, fills them in and presses Run. The test then checks the driver's
 * printed lines, the written class files and the example client's output. It finally replays the
 * .restorables file the dialog wrote through Main on fresh classes and requires byte-identical
 * ServiceImpl output, tying the dialog's path to the command-line path.
 */
package adaptive.nrmi.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import adaptive.ExampleSupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives the dialog through its own widgets, in a JVM started in the example's classes. */
public class NRMIzerDialogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void runInstrumentsTheChosenMethod() throws Exception {
		// Skipped rather than failed without a display, since the dialog has to be shown.
		Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
		ExampleSupport example = new ExampleSupport(tmp.newFolder());
		// Builds demo.ServiceImpl_Stub with the project's rmic script, so the driver has a stub
		// class to browse to.
		example.run(new File("stubs/bin/rmic").getAbsolutePath(), "demo.ServiceImpl");
		// The second argument must match the method combo box's item text exactly: the name, a
		// space, then the descriptor.
		String driver = example.java(NRMIzerDialogTest.class.getName(), "demo.ServiceImpl", "update (Ldemo/Data;)V");
		assertTrue(driver, driver.contains("empty: run enabled false"));
		assertTrue(driver, driver.contains("stub: demo.ServiceImpl_Stub"));
		assertTrue(driver, driver.contains("browsed stub: demo.ServiceImpl_Stub\n"));
		assertTrue(driver, driver.contains("no parameter: run enabled false"));
		assertTrue(driver, driver.contains("parameter: run enabled true"));
		assertTrue(driver, new File(example.classes, "demo/ServiceImpl_Stub_Base.class").exists());
		String client = example.client(21199);
		assertTrue(client, client.contains("update (copy-restore): Data(40, next=Data(5), items=[Data(2), Data(99)])"));

		// The dialog writes the remote class and its stub as the first line of this file.
		File written = new File(example.classes, ".restorables");
		assertTrue(new String(Files.readAllBytes(written.toPath())).startsWith("demo.ServiceImpl demo.ServiceImpl_Stub\n"));
		ExampleSupport fresh = new ExampleSupport(tmp.newFolder());
		Files.copy(written.toPath(), new File(fresh.classes, ".restorables").toPath());
		// Main on a fresh copy, fed only that file, must give the same ServiceImpl bytes;
		// ISO-8859-1 maps each byte to one char, so comparing the strings compares the bytes.
		String main = fresh.java("adaptive.instrumentor.Main", ".restorables");
		assertTrue(main, main.contains("DONE!!!"));
		assertEquals(new String(example.classBytes("demo.ServiceImpl"), "ISO-8859-1"),
				new String(fresh.classBytes("demo.ServiceImpl"), "ISO-8859-1"));
	}

	/** The driver: args are the remote class and the combo box item of the method. */
	public static void main(final String[] args) throws Exception {
		// All widget work runs on the event thread; invokeAndWait returns only once the whole
		// script has finished.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				NRMIzerDialog dialog = new NRMIzerDialog(new JFrame());
				dialog.setVisible(true);
				List<Component> all = new ArrayList<Component>();
				collect(dialog.getContentPane(), all);
				JTextField remote = null, stub = null;
				JComboBox methods = null;
				JList restParams = null;
				JButton run = null, browseStub = null;
				// Widgets are picked by type in depth-first order: the first text field is the
				// remote class, the second the stub, the first list the restorable parameters, the
				// button labelled Run, and the first other button browses for the stub; a change
				// in the dialog's layout order breaks this matching.
				for (Component c : all) {
					if (c instanceof JTextField && remote == null)
						remote = (JTextField) c;
					else if (c instanceof JTextField && stub == null)
						stub = (JTextField) c;
					else if (c instanceof JComboBox)
						methods = (JComboBox) c;
					else if (c instanceof JList && restParams == null)
						restParams = (JList) c;
					else if (c instanceof JButton && "Run".equals(((JButton) c).getText()))
						run = (JButton) c;
					else if (c instanceof JButton && browseStub == null)
						browseStub = (JButton) c;
				}
				System.out.println("empty: run enabled " + run.isEnabled());
				remote.setText(args[0]);
				// Posting the action event is what the test relies on to have the stub field
				// filled from the class name.
				remote.postActionEvent();
				System.out.println("stub: " + stub.getText());
				// Clearing the field lets the browse step below prove that it sets the stub name
				// again.
				stub.setText("");
				// Runs inside the file chooser's modal loop: choose the stub's class file.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// Every window is searched because the chooser may sit in a window of its
						// own, outside the dialog's content pane.
						for (Window w : Window.getWindows()) {
							List<Component> parts = new ArrayList<Component>();
							collect(w, parts);
							for (Component c : parts)
								if (c instanceof JFileChooser) {
									((JFileChooser) c).setSelectedFile(new File("demo/ServiceImpl_Stub.class").getAbsoluteFile());
									((JFileChooser) c).approveSelection();
								}
						}
					}
				});
				// doClick blocks inside the chooser's modal loop until the task queued above
				// approves the selection.
				browseStub.doClick();
				System.out.println("browsed stub: " + stub.getText());
				methods.setSelectedItem(args[1]);
				// Choosing a method alone leaves Run disabled; selecting the first restorable
				// parameter must enable it.
				System.out.println("no parameter: run enabled " + run.isEnabled());
				restParams.setSelectedIndex(0);
				System.out.println("parameter: run enabled " + run.isEnabled());
				run.doClick();
				dialog.dispose();
			}
		});
		// Exits explicitly so the undisposed JFrame and the AWT threads do not keep the driver JVM
		// alive.
		System.exit(0);
	}

	/**
	 * Adds every descendant in depth-first pre-order, the order the widget search relies on.
	 */
	private static void collect(Container c, List<Component> all) {
		for (Component child : c.getComponents()) {
			all.add(child);
			if (child instanceof Container)
				collect((Container) child, all);
		}
	}
}

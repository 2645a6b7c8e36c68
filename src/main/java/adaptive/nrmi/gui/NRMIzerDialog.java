package adaptive.nrmi.gui;

import adaptive.annotations.By;
import adaptive.instrumentor.AdaptiveInstrumentor;
import adaptive.instrumentor.RestorableData;
import adaptive.misc.SignatureData;
import adaptive.misc.Utility;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;

public class NRMIzerDialog
	extends javax.swing.JDialog{
	private JPanel _jPanel;
	private JLabel _jLabelTitle;
	private JButton _jButtonStubClass;
	private JButton _jButtonRemoteClass;
	private JTextField _jTextFieldStubClass;
	private JTextField _jTextFieldRemoteClass;
	private JLabel _jLabelRemoteClass;
	private JLabel _jLabelStubClass;
	private JButton _jButtonRun;
	private JList _jListRestParams;
	private JList _jListRefParams;
	private JLabel _jLabelByCopyRestoreParams;
	private JLabel _jLabelByRemoteReferenceParams;
	private JComboBox _jComboBoxMethods;
	private JLabel _jLabelMethods;

	/**
	 * Main method to display this JDialog
	 */
	public static void main(String[] args) {
		JFrame frame = new JFrame();
		NRMIzerDialog inst = new NRMIzerDialog(frame);
		inst.setVisible(true);
	}
	
	public NRMIzerDialog(JFrame frame) {
		super(frame);
		initGUI();
	}
	
	private void initGUI() {
		try {
			{
				setSize(306, 550);
				this.addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent evt) {
						// Closing the dialog ends the whole process, not only this window.
						System.exit(0);
					}
				});
				int width = 306;
				int height = 550;
				Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
				// Centers the dialog on screen; this replaces the earlier setSize with the same
				// width and height.
				setBounds((dim.width - width)/2, (dim.height - height)/2, width, height);
				{
					_jPanel = new JPanel();
					getContentPane().add(_jPanel, "Center");
					// Absolute layout: every child is placed only by its setBounds call.
					_jPanel.setLayout(null);
					_jPanel.setPreferredSize(new java.awt.Dimension(297, 396));
					{
						_jLabelTitle = new JLabel();
						_jPanel.add(_jLabelTitle);
						_jLabelTitle.setText("NRMIzer");
						_jLabelTitle.setLayout(null);
						_jLabelTitle.setBounds(102, 14, 91, 16);
						_jLabelTitle.setFont(new Font("Dialog",Font.BOLD,18));
					}
					{
						_jLabelRemoteClass = new JLabel();
						_jPanel.add(_jLabelRemoteClass);
						_jLabelRemoteClass.setText("Remote Class Name:");
						_jLabelRemoteClass.setPreferredSize(new java.awt.Dimension(118, 16));
						_jLabelRemoteClass.setLayout(null);
						_jLabelRemoteClass.setBounds(13, 61, 118, 16);
					}
					{
						_jLabelStubClass = new JLabel();
						_jPanel.add(_jLabelStubClass);
						_jLabelStubClass.setText("Stub Class Name:");
						_jLabelStubClass.setPreferredSize(new java.awt.Dimension(118, 16));
						_jLabelStubClass.setLayout(null);
						_jLabelStubClass.setBounds(13, 121, 118, 16);
					}
					{
						_jTextFieldRemoteClass = new JTextField();
						_jPanel.add(_jTextFieldRemoteClass);
						_jTextFieldRemoteClass.setBounds(10, 80, 179, 22);
						_jTextFieldRemoteClass.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent evt) {
								// Remote class name has changed value
								// Update stub class name
								updateStubName();
								// Refreshing the methods list changes the combo box, which fires
								// its listener and rebuilds the parameter lists.
								populateMethodsComboBox(); // method list to change when remote class name changes
								adjustRunButtonState();
							}
						});
					}
					{
						_jTextFieldStubClass = new JTextField();
						_jPanel.add(_jTextFieldStubClass);
						_jTextFieldStubClass.setBounds(10, 142, 179, 22);
					}
					{
						_jButtonStubClass = new JButton();
						_jPanel.add(_jButtonStubClass);
						_jButtonStubClass.setText("Browse");
						_jButtonStubClass.setBounds(200, 143, 86, 22);
						_jButtonStubClass.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent evt) {
								JFileChooser fc = new JFileChooser(".");
								fc.showOpenDialog(NRMIzerDialog.this);
								File file = fc.getSelectedFile();
								if (file != null){
									// The field gets the class name read from the chosen file, not
									// the file path.
									_jTextFieldStubClass.setText(Utility.getJavaClass(file.getPath()).getClassName());
								}
								
								adjustRunButtonState();
							}
						});
					}
					{
						_jButtonRemoteClass = new JButton();
						_jPanel.add(_jButtonRemoteClass);
						_jButtonRemoteClass.setText("Browse");
						_jButtonRemoteClass.setBounds(198, 80, 86, 22);
						_jButtonRemoteClass.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent evt) {
								JFileChooser fc = new JFileChooser(".");
								fc.showOpenDialog(NRMIzerDialog.this);
								File file = fc.getSelectedFile();
								if (file != null){
									// The field gets the class name read from the chosen file, not
									// the file path.
									_jTextFieldRemoteClass.setText(Utility.getJavaClass(file.getPath()).getClassName());
								}
								
								// This runs even when the chooser was cancelled, so the stub name
								// and methods are rebuilt from whatever the field already holds.
								updateStubName();
								populateMethodsComboBox();
							}
						});
					}
					{
						_jLabelMethods = new JLabel();
						_jPanel.add(_jLabelMethods);
						_jLabelMethods.setText("Methods:");
						_jLabelMethods.setBounds(16, 182, 60, 17);
					}
					{
						ComboBoxModel _jComboBoxMethodsModel = 
							new DefaultComboBoxModel(
									new String[] { });
						_jComboBoxMethods = new JComboBox();
						_jPanel.add(_jComboBoxMethods);
						_jComboBoxMethods.setModel(_jComboBoxMethodsModel);
						_jComboBoxMethods.setBounds(12, 203, 275, 24);
						_jComboBoxMethods.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent evt) {
								String nameAndSig = (String)_jComboBoxMethods.getSelectedItem();
								// Select beginning of signature, after the space
								if (nameAndSig != null){
									// Passes only the signature part to the parameter lists; if
									// the item had no space, indexOf gives -1 and the whole string
									// is used.
									populateParamsListBox(nameAndSig.substring(nameAndSig.indexOf(' ')+1));
								} else {
									// No method: no parameters of an earlier method stay listed.
									((DefaultListModel)_jListRestParams.getModel()).removeAllElements();
									((DefaultListModel)_jListRefParams.getModel()).removeAllElements();
								}
								
								adjustRunButtonState();
							}
						});
					}
					{
						_jLabelByCopyRestoreParams = new JLabel();
						_jPanel.add(_jLabelByCopyRestoreParams);
						_jLabelByCopyRestoreParams.setText("By-copy-restore parameters:");
						_jLabelByCopyRestoreParams.setBounds(17, 254, 207, 23);
					}
					{
						ListModel _jListParamsModel = 
								new DefaultListModel();
						_jListRestParams = new JList();
						_jPanel.add(_jListRestParams);
						_jListRestParams.setModel(_jListParamsModel);
						_jListRestParams.setBounds(14, 278, 198, 99);
						_jListRestParams.addListSelectionListener(new ListSelectionListener() {
							public void valueChanged(ListSelectionEvent evt) {
								adjustRunButtonState();
							}
						});
					}
					{
						_jLabelByRemoteReferenceParams = new JLabel();
						_jPanel.add(_jLabelByRemoteReferenceParams);
						_jLabelByRemoteReferenceParams.setText("By-remote-reference parameters:");
						_jLabelByRemoteReferenceParams.setBounds(17, 378, 207, 23);
					}
					{
						ListModel _jListParamsModel = 
							new DefaultListModel();
						_jListRefParams = new JList();
						_jPanel.add(_jListRefParams);
						_jListRefParams.setModel(_jListParamsModel);
						_jListRefParams.setBounds(14, 402, 198, 99);
						_jListRefParams.addListSelectionListener(new ListSelectionListener() {
							public void valueChanged(ListSelectionEvent evt) {
								adjustRunButtonState();
							}
						});
					}
					{
						_jButtonRun = new JButton();
						_jPanel.add(_jButtonRun);
						_jButtonRun.setText("Run");
						_jButtonRun.setBounds(228, 339, 60, 39);
						_jButtonRun.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent evt) {
								run();
							}
						});
					}
					
					// Sets the starting state once all widgets exist; with empty fields Run begins
					// disabled.
					adjustRunButtonState();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates stub class name field, based on remote-class name at
	 * Remote Class Name field.
	 */
	private void updateStubName(){
		String remoteClass = _jTextFieldRemoteClass.getText();
		// Utility.getJavaClass is given the text field value as typed, so the stub name is derived
		// from the loaded class's real name rather than from the text itself, e.g. class a.B gives
		// "a.B_Stub".
		JavaClass jc = Utility.getJavaClass(remoteClass);
		_jTextFieldStubClass.setText(jc.getClassName() + "_Stub");
	}
	
	/**
	 * Populates list of methods
	 */
	private void populateMethodsComboBox(){
		// The combo is cleared first so that methods from a previously chosen class do not remain.
		_jComboBoxMethods.removeAllItems();
		
		String remoteClassName = _jTextFieldRemoteClass.getText();
		JavaClass jc = Utility.getJavaClass(remoteClassName);
		Method[] methods = jc.getMethods();
		
		for (int i=0; i<methods.length; i++){
			String name = methods[i].getName();
			String sig = methods[i].getSignature();
			// Do not process '<init>' methods
			if (!name.equals("<init>")){
				// Do not process empty-argument methods
				if (sig.indexOf("()") == -1){
					_jComboBoxMethods.addItem(name + " " + sig);
				}
			}
		}
	}

	/**
	 * Populates list of parameters for a specific method
	 * @param sig The signature, e.g. (A;B)C for method foo(A,B)->C
	 */
	private void populateParamsListBox(String sig){
		{
			// By-Copy-Restore params
			
			DefaultListModel model = (DefaultListModel)_jListRestParams.getModel();
			/* 
			 * Populate list of parameters
			 * (do not include primitive parameters, as they cannot
			 * be restored).
			 */		
			model.removeAllElements();
			//Parse signature
			SignatureData sd = new SignatureData(sig);
			for (int i=0; i<sd.numArguments(); i++){
				if (!sd.isPrimitiveArgument(i)){ // Primitive arguments cannot be restored
					// Labels must keep the form "Param N (type)" because run() parses N back out
					// by the first and last spaces. The list position is not the argument index,
					// since primitives are skipped, so N carries the real 1-based argument number.
					model.addElement("Param " + (i+1) + " (" + sd.getArgType(i) + ")"); // +1 to start from 1, instead of 0
				}
			}
		}
		{
			// By-Remote-Reference-Params
			DefaultListModel model = (DefaultListModel)_jListRefParams.getModel();
			/* 
			 * Populate list of parameters
			 * (do not include primitive parameters, as they cannot
			 * be remote-by-reference objects).
			 */		
			model.removeAllElements();
			//Parse signature
			SignatureData sd = new SignatureData(sig);
			for (int i=0; i<sd.numArguments(); i++){
				if (!sd.isPrimitiveArgument(i)){ // Primitive arguments cannot be made remote-by-reference objects
					// Same label format as the by-copy-restore list; run() parses both lists the
					// same way.
					model.addElement("Param " + (i+1) + " (" + sd.getArgType(i) + ")"); // +1 to start from 1, instead of 0
				}
			}
		}
	}
	
	/**
	 * Adjusts enabled state for "Run" button
	 */
	private void adjustRunButtonState(){
		// Enable only when a remote class has been chosen,
		// when a stub class has been chosen, when a method has been
		// chosen, and when there are any selected arguments 
		// (either for by-copy-restore or remote-by-reference semantics)

		String remoteClass = _jTextFieldRemoteClass.getText();
		String stubClass = _jTextFieldStubClass.getText();
		// Run needs non-empty class fields, a selected method and at least one selected parameter
		// in either list; run() depends on all of these being present.
		boolean condition = (
				(remoteClass != null && remoteClass.length() > 0) &&
				(stubClass != null && stubClass.length() > 0) &&
				_jComboBoxMethods.getSelectedIndex() != -1 &&
				// 2 cases for the following condition:
				(
					(_jListRestParams.getSelectedIndex() != -1) || // either something has been selected for by-copy-restore data
					_jListRefParams.getSelectedIndex() != -1 // or something has been selected for remote-by-reference data
				)
		);
		_jButtonRun.setEnabled(condition);
	}
	
	/**
	 * Run NRMIzer
	 */
	private void run(){
		// Write .restorables file, then run the instrumentor
		String remoteClass = _jTextFieldRemoteClass.getText();
		String stubClass = _jTextFieldStubClass.getText();
		String nameAndSig = (String)_jComboBoxMethods.getSelectedItem();  
		// The combo item is "name signature" as built in populateMethodsComboBox; the first space
		// splits them, e.g. "foo (LA;I)V" gives "foo" and "(LA;I)V". Run is only enabled with a
		// selected method, so the item is not null here.
		int spaceIdx = nameAndSig.indexOf(' ');
		String methodName = nameAndSig.substring(0, spaceIdx);
		String methodSig = nameAndSig.substring(spaceIdx+1, nameAndSig.length());
		
		Object[] selectedRestValues = _jListRestParams.getSelectedValues();
		int[] restIndexes = new int[selectedRestValues.length];
		for (int i=0; i<restIndexes.length; i++){
			String byCopyParam = (String)selectedRestValues[i]; 
			// Parse index
			// e.g. "Param 6 (org.foo.A)" -> "6"
			String paramIndex = byCopyParam.substring(byCopyParam.indexOf(' ') + 1, byCopyParam.lastIndexOf(' '));
			restIndexes[i] = Integer.parseInt(paramIndex);   
		}
		
		Object[] selectedRefValues = _jListRefParams.getSelectedValues();
		int[] refIndexes = new int[selectedRefValues.length];
		for (int i=0; i<refIndexes.length; i++){
			String byRefParam = (String)selectedRefValues[i]; 
			// Parse index
			// e.g. "Param 6 (org.foo.A)" -> "6"
			String paramIndex = byRefParam.substring(byRefParam.indexOf(' ') + 1, byRefParam.lastIndexOf(' '));
			refIndexes[i] = Integer.parseInt(paramIndex);   
		}
		
		// Write .restorables file
		writeRestorableFile(remoteClass, stubClass, methodName, methodSig, restIndexes, refIndexes);

		// Instrument
		/*
		 * Set-up RestorableData.
		 * Since we process only one method of one stub class
		 * at a time, we need to create the Array-Lists
		 * with only one element.
		 */
		ArrayList<String> methodNames = new ArrayList<String>();
		ArrayList<String> methodSigs = new ArrayList<String>();
		ArrayList<int[]> restIndexList = new ArrayList<int[]>();
		ArrayList<int[]> refIndexList = new ArrayList<int[]>();
		ArrayList<Boolean> hasReturn = new ArrayList<Boolean>();
		ArrayList<By> returns = new ArrayList<By>();
		
		methodNames.add(methodName);
		methodSigs.add(methodSig);
		restIndexList.add(restIndexes);
		refIndexList.add(refIndexes);
		// Every instrumented method is recorded as having no return value; the By.Copy entry only
		// keeps the returns list aligned with the others.
		hasReturn.add(false); // Method does not have return values
		returns.add(By.Copy); // Same idea
		
		
		RestorableData rd = new RestorableData(
				remoteClass,
				stubClass,
				methodNames,
				methodSigs,
				restIndexList,
				refIndexList,
				hasReturn,
				returns
		);
		
		// Instrumentation is run with "." as the directory, the same place the .restorables file
		// was written.
		AdaptiveInstrumentor instrumentor = new AdaptiveInstrumentor(rd, ".");
		instrumentor.instrument();
	}
	
	private void writeRestorableFile(
			String remoteClassName,
			String stubClassName,
			String methodName,
			String methodSig,
			int[] restorableIndexes,
			int[] referenceIndexes){
		
		/*
		 * Write out line to be put at the .restorables file
		 */
		// The class names make the first line and the method a line of its own, as
		// RestorableData reads them
		String line = remoteClassName + " " + stubClassName + "\n" + methodName + " " + methodSig + " ";
		line += restorableIndexes.length+" ";
		for (int i=0; i<restorableIndexes.length; i++){
			line += restorableIndexes[i];
			if (i != restorableIndexes.length-1){
				line += " ";
			}
		}
		// Separate the last by-copy-restore index from the next count
		if (restorableIndexes.length > 0){
			line += " ";
		}
		// Do the same for remote-by-reference argument indexes
		line += referenceIndexes.length + " ";
		for (int i=0; i<referenceIndexes.length; i++){
			line += referenceIndexes[i];
			if (i != referenceIndexes.length-1){
				line += " ";
			}
		}
		// End with the unused field and the hasReturnBy flag: no return-by, as run() instruments
		if (referenceIndexes.length > 0){
			line += " ";
		}
		line += "0 false";
		// Write line to file (overwrites any previous content)
		try{
			// Always writes to ".restorables" in the working directory and replaces its content,
			// so only the last run's method is kept.
			FileWriter fw = new FileWriter(new File(".", ".restorables"));
			fw.write(line + "\n");
			fw.flush();
			fw.close();
			
		} catch (IOException e){
			e.printStackTrace();
		}
	}
}

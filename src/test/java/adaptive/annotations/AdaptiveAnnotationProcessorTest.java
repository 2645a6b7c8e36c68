/*
 * Runs javac with only AdaptiveAnnotationProcessor over a fresh copy of the example. It then
 * checks either the client's printed results or, for bad annotations, the error and that nothing
 * was changed. One test edits the sources first, adding a method whose parameters have nested and
 * generic array types.
 */
package adaptive.annotations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import adaptive.ExampleSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The README's javac command with the processor, over the example's annotated sources. */
public class AdaptiveAnnotationProcessorTest {
	/**
	 * Each test gets a new temporary folder, so the copies and compiled classes of one test never
	 * reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String process(ExampleSupport example) throws Exception {
		// -J sets the class path of javac's own JVM, where the processor runs, and -cp is the one
		// it uses for the sources. -proc:only stops after annotation processing.
		List<String> cmd = new ArrayList<String>(Arrays.asList("javac", "-J-Djava.class.path=" + ExampleSupport.CLASS_PATH,
				"-proc:only", "-processor", AdaptiveAnnotationProcessor.class.getName(), "-cp", ExampleSupport.CLASS_PATH));
		for (File f : new File(example.sources, "demo").listFiles())
			cmd.add(f.getAbsolutePath());
		return example.run(cmd.toArray(new String[0]));
	}

	@Test
	public void instrumentsAsMainDoes() throws Exception {
		ExampleSupport example = new ExampleSupport(tmp.newFolder());
		String javac = process(example);
		// javac's output is the assertion message, so a failing run shows its errors.
		assertEquals(javac, 0, example.exitCode);
		// Each test starts the client on a port of its own, 21299 here and 21399 below.
		String output = example.client(21299);
		assertTrue(output, output.contains("stub: demo.ServiceImpl_Stub\n"));
		// From d at 4, the value times ten is 40, the first item goes from 1 to 2, the second is
		// replaced by 99 and next is the new Data(5).
		assertTrue(output, output.contains("update (copy-restore): Data(40, next=Data(5), items=[Data(2), Data(99)])"));
		assertTrue(output, output.contains("touchAll (remote reference array): Data(6), Data(8)"));
		// A result returned by remote reference arrives as a proxy, and setting 77 on it changes
		// the server's Data.
		assertTrue(output, output.contains("shared (remote reference) is a adaptive.adapt.demo.Data_Proxy; after setValue(77) on it the server has Data(77,"));
		// Argument 3 becomes 4 and the result 400, whose next is the client's argument.
		assertTrue(output, output.contains("split (copy-restore with a result): Data(400, next=Data(4)), argument now Data(4), result links to the client's argument: true"));
	}

	@Test
	public void nestedAndGenericArrayTypesMatchTheCompiledMethod() throws Exception {
		ExampleSupport example = new ExampleSupport(tmp.newFolder());
		example.replaceInSource("Data.java", "\tpublic Data() {",
				"\tpublic static class Part implements Serializable {\n\t\tpublic int n;\n\t}\n\n\tpublic Data() {");
		// The list is passed by copy and part by copy-restore. The server stores the list size, 2,
		// in part.n, so the client sees 2 only when part is restored.
		String method = "@PassBy(params = {By.Copy, By.CopyRestore})\n\tpublic void nested(java.util.List<Data[]> list, Data.Part part)";
		example.replaceInSource("Service.java", "\t/** Adds one to d's value.",
				method.replace("public ", "") + " throws RemoteException;\n\n\t/** Adds one to d's value.");
		example.replaceInSource("ServiceImpl.java", "\t@PassBy(params = {By.RemoteReference})\n\tpublic void touch(",
				method + " {\n\t\tpart.n = list.size();\n\t}\n\n\t@PassBy(params = {By.RemoteReference})\n\tpublic void touch(");
		example.replaceInSource("Main.java", "\t\tUnicastRemoteObject.unexportObject(server",
				"\t\tData.Part part = new Data.Part();\n\t\tservice.nested(new java.util.ArrayList<Data[]>(java.util.Arrays.asList(new Data[1], new Data[2])), part);\n"
				+ "\t\tSystem.out.println(\"nested (copy-restore): \" + part.n);\n\t\tUnicastRemoteObject.unexportObject(server");
		// Recompiling puts the edited classes in place before the processor runs.
		example.compile();
		String javac = process(example);
		assertEquals(javac, 0, example.exitCode);
		String output = example.client(21399);
		assertTrue(output, output.contains("nested (copy-restore): 2"));
	}

	private void assertStops(String file, String from, String to, String message) throws Exception {
		ExampleSupport example = new ExampleSupport(tmp.newFolder());
		// The class as compiled from the unedited sources, kept to show that a failed processing
		// run leaves it unchanged.
		byte[] before = example.classBytes("demo.ServiceImpl");
		example.replaceInSource(file, from, to);
		String javac = process(example);
		assertNotEquals(javac, 0, example.exitCode);
		assertTrue(javac, javac.contains(message));
		assertArrayEquals(before, example.classBytes("demo.ServiceImpl"));
		// A failed run must also generate no stub base class.
		assertFalse(new File(example.classes, "demo/ServiceImpl_Stub_Base.class").exists());
	}

	@Test
	public void wrongAnnotationsStopJavac() throws Exception {
		// Each case changes one annotation: no parameter annotations, one too many, and an
		// implementation annotation that differs from the interface's.
		String update = "@PassBy(params = {By.CopyRestore})\n\tpublic void update(";
		assertStops("ServiceImpl.java", update, "@PassBy(params = {})\n\tpublic void update(",
				"error: Must annotate all the parameters in demo.ServiceImpl.update(demo.Data)");
		assertStops("ServiceImpl.java", update, "@PassBy(params = {By.CopyRestore, By.Copy})\n\tpublic void update(",
				"error: Too many parameter annotations in demo.ServiceImpl.update(demo.Data)");
		assertStops("ServiceImpl.java", "@PassBy(params = {By.RemoteReference})\n\tpublic void touch(",
				"@PassBy(params = {By.CopyRestore})\n\tpublic void touch(",
				"error: Annotations for method demo.ServiceImpl.touch(demo.Data) do not match annotations for implemented interface demo.Service");
	}
}

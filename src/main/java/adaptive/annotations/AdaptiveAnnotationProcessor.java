/*
 * Turns @PassBy and @ReturnBy annotations on methods into instrumentation of the classes that
 * declare them. Each call to process rebuilds the elements map, grouping annotated methods by the
 * name of their enclosing type, and buildMap rejects methods whose By count differs from their
 * parameter count. All class methods are then checked against same-named, same-descriptor methods
 * of annotated interfaces before any class is instrumented. For each non-interface type,
 * processAnnotations builds a RestorableData and hands it to AdaptiveInstrumentor.
 */
package adaptive.annotations;

import adaptive.instrumentor.AdaptiveInstrumentor;
import adaptive.instrumentor.RestorableData;
import adaptive.misc.SignatureData;
import adaptive.misc.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.ExecutableType;
import javax.lang.model.type.TypeMirror;
import javax.tools.Diagnostic;

/**
 * Both annotations are claimed, but only a round whose annotations include PassBy does any work;
 * ReturnBy is read only from methods that also carry PassBy.
 */
@SupportedAnnotationTypes({"adaptive.annotations.PassBy", "adaptive.annotations.ReturnBy"})
@SupportedSourceVersion(SourceVersion.RELEASE_6)
public class AdaptiveAnnotationProcessor extends AbstractProcessor {
	
	// Keyed by the enclosing type's toString name; every list holds at least one method, because a
	// list is created only when its first method is added.
	private HashMap<String, List<Element>> elements;

	@Override
	public boolean process(Set<? extends TypeElement> annotations,
			RoundEnvironment roundEnv) {
		elements = new HashMap<String, List<Element>>();
		
		for (TypeElement element : annotations) {
			if (!element.getQualifiedName().contentEquals("adaptive.annotations.PassBy"))
				continue;

			// buildMap reports every count mismatch, but one failure skips the interface check and
			// all instrumentation for this round, and returning false leaves the annotations
			// unclaimed.
			if (!buildMap(roundEnv.getElementsAnnotatedWith(PassBy.class), roundEnv))
				return false;
			
			//first check the interfaces
			for (String key : elements.keySet()) {
				List<Element> methods = elements.get(key);
				
				for (Element e : methods) {
					// The first method that fails stops the round before any class has been
					// instrumented, so later methods are not checked or reported.
					if (!matchesInterfaceAnnotations(e)) {
						return false;
					}
				}
			}
			
			for (String key : elements.keySet()) {
				processAnnotations(elements.get(key));
			}
			
			// The PassBy work runs at most once per round, whatever else is in the annotation set.
			break;
		}

		return true;
	}
	
	// Every method in the list shares one enclosing type, so the first method names the class for
	// the whole batch.
	private void processAnnotations(List<Element> methods) {
		String remoteClassName = methods.get(0).getEnclosingElement().toString();

		String stubClassName = remoteClassName + "_Stub";
		ArrayList<String> methodNames = new ArrayList<String>();
		ArrayList<String> methodSigs = new ArrayList<String>();
		ArrayList<int[]> restorableIndexes = new ArrayList<int[]>();
		ArrayList<int[]> referenceIndexes = new ArrayList<int[]>();
		ArrayList<By> returnBy = new ArrayList<By>();
		ArrayList<Boolean> hasReturnBy = new ArrayList<Boolean>();
		
		// Interface methods stay in the map only so that matchesInterfaceAnnotations can compare
		// against them.
		if (Utility.isInterface(remoteClassName)) {
			// nothing to do here
			return;
		}
		else
			System.out.println("Processing annotations for class " + remoteClassName);
		
		for (Element e : methods) {
			methodNames.add(e.getSimpleName().toString());
			String sig = getMethodSignature((ExecutableType) e.asType());
			methodSigs.add(sig);
			
			By[] passBy = e.getAnnotation(PassBy.class).params();
			ReturnBy returnByAnnotation = e.getAnnotation(ReturnBy.class);
			// returnBy and hasReturnBy stay index-aligned with methodNames; a method without
			// @ReturnBy gets Copy as a filler, marked by false in hasReturnBy.
			hasReturnBy.add(returnByAnnotation != null);
			
			if (returnByAnnotation != null)
				returnBy.add(returnByAnnotation.value());
			else
				returnBy.add(By.Copy);
			
			ArrayList<Integer> restIndexList = new ArrayList<Integer>();
			ArrayList<Integer> refIndexList = new ArrayList<Integer>();
			// Positions are 1-based, and Copy parameters appear in neither list: params {Copy,
			// RemoteReference, CopyRestore} give rests [3] and refs [2].
			for (int i = 0; i < passBy.length; i++){
				if (passBy[i] == By.CopyRestore) {
					restIndexList.add(i + 1);
				} else if (passBy[i] == By.RemoteReference) {
					refIndexList.add(i + 1);
				}
			}

			int[] rests = new int[restIndexList.size()];
			int[] refs = new int[refIndexList.size()];

			for (int i = 0; i < rests.length; i++)
				rests[i] = restIndexList.get(i);
			
			for (int i = 0; i < refs.length; i++)
				refs[i] = refIndexList.get(i);

			restorableIndexes.add(rests);
			referenceIndexes.add(refs);
		}

		// All the per-method lists are parallel, so entry i of each describes methodNames.get(i).
		RestorableData data = new RestorableData(remoteClassName, stubClassName,
				methodNames, methodSigs, restorableIndexes, referenceIndexes, hasReturnBy, returnBy);
		AdaptiveInstrumentor inst = new AdaptiveInstrumentor(data, ".");
		inst.instrument();
	}

	// Builds a JVM method descriptor from source type names: parameters (int, java.lang.String[])
	// with return type void give "(I[Ljava/lang/String;)V".
	private String getMethodSignature(ExecutableType e) {
		StringBuilder result = new StringBuilder();
		result.append("(");
		for (TypeMirror t : e.getParameterTypes())
		{
			result.append(getTypeSignature(t.toString()));
		}
		
		result.append(")");
		result.append(getTypeSignature(e.getReturnType().toString()));
		return result.toString();
	}
	
	private String getTypeSignature(String parameter) {
		StringBuilder result = new StringBuilder();
		// Brackets inside generic arguments, e.g. java.util.List<String[]>, belong to the argument,
		// so only those after the last '>' make the parameter an array.
		int arrayStart = parameter.indexOf('[', parameter.lastIndexOf('>') + 1);
		// For "int[][]" arrayStart is 3, so "[[" is written and the parameter becomes "int",
		// giving "[[I".
		if (arrayStart != -1) {
			// this is an array
			for (int i = 0; i < getArrayDimensions(parameter.substring(arrayStart)); i++) {
				result.append("[");
			}
			parameter = parameter.substring(0, arrayStart);
		}
		
		if (SignatureData.isPrimitiveType(parameter))
		{
			if (parameter.equals("byte"))
				result.append("B");
			else if (parameter.equals("char"))
				result.append("C");
			else if (parameter.equals("double"))
				result.append("D");
			else if (parameter.equals("float"))
				result.append("F");
			else if (parameter.equals("int"))
				result.append("I");
			else if (parameter.equals("long"))
				result.append("J");
			else if (parameter.equals("short"))
				result.append("S");
			else if (parameter.equals("boolean"))
				result.append("Z");
			else if (parameter.equals("void"))
				result.append("V");
			else
				processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, "Unknown primitive type " + parameter);
		}
		else
		{
			// Generic arguments are dropped: "java.util.List<java.lang.String>" gives
			// "Ljava/util/List;".
			result.append("L");
			if (parameter.indexOf('<') != -1)
				parameter = parameter.substring(0, parameter.indexOf('<'));
			// Nested types take their binary name, e.g. a.Outer.Inner becomes a/Outer$Inner.
			TypeElement type = processingEnv.getElementUtils().getTypeElement(parameter);
			// If no type element is found, the dotted source name is used as it stands.
			if (type != null)
				parameter = processingEnv.getElementUtils().getBinaryName(type).toString();
			result.append(parameter.replace('.', '/'));
			result.append(";");
		}
		
		return result.toString();
	}
	
	// Counts every '[' in the array suffix, so "[][]" gives 2.
	private int getArrayDimensions(String param) {
		int dimensions = 0;
		for (int index = param.indexOf('['); index != -1; index = param.indexOf('[', index + 1)) {
			dimensions++;
		}
		
		return dimensions;
	}

	// Checks every method so that each mismatch is reported; methods that fail are left out of the
	// map, and the others are still added.
	private boolean buildMap(Set<? extends Element> methods, RoundEnvironment roundEnv) {
		boolean result = true;
		for (Element e : methods) {
			List<? extends TypeMirror> paramTypes = ((ExecutableType) e.asType()).getParameterTypes();

			PassBy annotation = e.getAnnotation(PassBy.class);
			String methodClass = e.getEnclosingElement().toString();
			
			// A method with three parameters and @PassBy(params = {Copy, Copy}) gets "Must
			// annotate all the parameters"; four By values would get "Too many".
			if (paramTypes.size() != annotation.params().length) {
				// parameter count and pass by annotation count differ.
				String fullMethodName = methodClass + "." + e;
				if (paramTypes.size() > annotation.params().length)
					processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, "Must annotate all the parameters in " + fullMethodName);
				else
					processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, "Too many parameter annotations in " + fullMethodName);
				result = false;
			} else {
				if (!elements.containsKey(methodClass)) {
					elements.put(methodClass, new ArrayList<Element>());
				}
				elements.get(methodClass).add(e);
			}
		}
		
		return result;
	}
	
	// For each interface name of the enclosing class that is a key in the map, finds the method
	// with the same name and descriptor and compares the By arrays position by position. Every
	// differing position is reported, and the result is false if any differ. Both arrays passed
	// buildMap and share a descriptor, so they have the same length.
	private boolean matchesInterfaceAnnotations(Element e) {
		By[] annotations = e.getAnnotation(PassBy.class).params();
		String methodClassName = e.getEnclosingElement().toString();
		String methodSig = getMethodSignature((ExecutableType) e.asType());
		String fullMethodName = methodClassName + "." + e;
		boolean result = true;
		
		for (String interfaceName : Utility.getInterfacesNames(methodClassName)) {
			if (elements.containsKey(interfaceName)) {
				By[] interfaceAnnotations = null;
				
				List<Element> interfaceMethods = elements.get(interfaceName);
				for (Element interfaceMethod : interfaceMethods) {
					// The same method: same name and descriptor.
					if (e.getSimpleName().contentEquals(interfaceMethod.getSimpleName())
							&& methodSig.equals(getMethodSignature((ExecutableType) interfaceMethod.asType()))) {
						interfaceAnnotations = interfaceMethod.getAnnotation(PassBy.class)
								.params();
						
						break;
					}
				}
				
				// A null result means no annotated interface method matched, so the method is not
				// checked against this interface.
				if (interfaceAnnotations != null) {
					
					for (int i = 0; i < annotations.length; i++)
					{
						if (annotations[i] != interfaceAnnotations[i]) {
							processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR,
									"Annotations for method " + fullMethodName + " do not match annotations for" +
											" implemented interface " + interfaceName);
							
							result = false;
						}
					}
				}
			}
		}
		
		return result;
	}
}

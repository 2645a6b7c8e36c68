/*
 * Contract for generating the source of one class or interface. Callers set the name, package,
 * superclass, imports, interfaces and modifiers, then add fields and methods. generateClass
 * returns the finished text. The add methods return the member they created so it can be
 * configured further, for example through IMethod's CodeBuilder body.
 */
package adaptive.codebuilder;

import java.util.List;

public interface IClassGenerator {
	public String getName();
	public void setName(String className);
	public String getSuperClass();
	public void setSuperClass(String superClass);
	public List<String> getImports();
	public void setImports(List<String> imports);
	public String getPackage();
	public void setPackage(String packageName);
	public List<String> getInterfaces();
	public void setInterfaces(List<String> interfaces);
	public boolean isInterface();
	public void setInterface(boolean isInterface);
	public boolean isFinal();
	public void setFinal(boolean isFinal);
	public boolean isAbstract();
	public void setAbstract(boolean isAbstract);
	public void addImport(String importName);
	
	public IField addField(String type, String name);
	public IField addField(String type, String name, AccessLevel access);
	public IField addField(String type, String name, AccessLevel access, boolean isStatic);
	
	public IMethod addMethod(String name, String returnType, String... parameters);
	public IMethod addMethod(String name, String returnType, AccessLevel access, String... parameters);
	public IMethod addMethod(String name, String returnType, AccessLevel access, boolean isStatic, String... parameters);
	
	public void removeField(IField field);
	public void removeMethod(IMethod method);
	public String generateClass();
}

/*
 * Builds Java source text for one class or interface from mutable settings: package, imports,
 * superclass, interfaces, modifiers, fields and methods. The add methods create Field and Method
 * objects and return them so the caller can keep configuring them. generateClass walks the lists
 * in insertion order and writes each member's toString into a CodeBuilder, one indent level deep.
 * Getters return the live lists and setters replace them, so outside edits show up in the next
 * generateClass or toString call.
 */
package adaptive.codebuilder;

import java.util.ArrayList;
import java.util.List;

public class ClassGenerator implements IClassGenerator {
	private List<IMethod> methods = new ArrayList<IMethod>();
	private String className;
	private List<String> imports = new ArrayList<String>();
	/**
	 * A null or empty package leaves out the package line.
	 */
	private String _package = "";
	private List<String> interfaces = new ArrayList<String>();
	/**
	 * A null or empty superclass leaves out the superclass in the header.
	 */
	private String superClass = null;
	private List<IField> fields = new ArrayList<IField>();
	private boolean isInterface = false;
	private boolean isFinal = false;
	private boolean isAbstract = false;
	
	public ClassGenerator() {
		className = "UnnamedClass";
	}
	
	public ClassGenerator(String className) {
		this.className = className;
	}
	
	@Override
	public String getPackage() {
		return _package;
	}
	@Override
	public void setPackage(String _package) {
		this._package = _package;
	}
	@Override
	public String getName() {
		return className;
	}
	@Override
	public void setName(String className) {
		this.className = className;
	}
	public List<IField> getFields() {
		return fields;
	}
	public void setFields(List<IField> fields) {
		this.fields = fields;
	}
	@Override
	public List<String> getImports() {
		return imports;
	}
	@Override
	public void setImports(List<String> imports) {
		this.imports = imports;
	}
	@Override
	public List<String> getInterfaces() {
		return interfaces;
	}
	@Override
	public void setInterfaces(List<String> interfaces) {
		this.interfaces = interfaces;
	}
	public List<IMethod> getMethods() {
		return methods;
	}
	public void setMethods(List<IMethod> methods) {
		this.methods = methods;
	}
	@Override
	public String getSuperClass() {
		return superClass;
	}
	@Override
	public void setSuperClass(String superClass) {
		this.superClass = superClass;
	}
	
	/**
	 * The new Field is public and non-static; it is added unless the list already contains an
	 * equal object, and the new instance is returned either way.
	 */
	@Override
	public IField addField(String type, String name)
	{
		IField f = new Field(type, name, AccessLevel.Public, false);
		if (!fields.contains(f)){
			fields.add(f);
		}
		
		return f;
	}
	
	@Override
	public IField addField(String type, String name, AccessLevel access)
	{
		IField f = new Field(type, name, access, false);
		if (!fields.contains(f)){
			fields.add(f);
		}
		
		return f;
	}
	
	@Override
	public IField addField(String type, String name, AccessLevel access, boolean isStatic)
	{
		IField f = new Field(type, name, access, isStatic);
		if (!fields.contains(f)){
			fields.add(f);
		}
		
		return f;
	}
	
	/**
	 * The new Method is public and non-static; the parameter strings go to Method as given, and
	 * duplicates are judged by the list's contains.
	 */
	@Override
	public IMethod addMethod(String name, String returnType, String... parameters)
	{
		IMethod m = new Method(name, returnType, AccessLevel.Public, false, parameters);
		if (!methods.contains(m))
		{
			methods.add(m);
		}
		
		return m;
	}
	
	@Override
	public IMethod addMethod(String name, String returnType, AccessLevel access, String... parameters)
	{
		IMethod m = new Method(name, returnType, access, false, parameters);
		if (!methods.contains(m))
		{
			methods.add(m);
		}
		
		return m;
	}
	
	@Override
	public IMethod addMethod(String name, String returnType, AccessLevel access, boolean isStatic, String... parameters)
	{
		IMethod m = new Method(name, returnType, access, isStatic, parameters);
		if (!methods.contains(m))
		{
			methods.add(m);
		}
		
		return m;
	}
	
	/**
	 * Removes the member only if the list reports it as present.
	 */
	@Override
	public void removeField(IField field) {
		if (fields.contains(field))
			fields.remove(field);
	}

	@Override
	public void removeMethod(IMethod method) {
		if (methods.contains(method))
			methods.remove(method);
	}

	/**
	 * Output order: package line, one import per line, two blank lines, a header such as "public
	 * final class Foo extends Bar implements A, B", the brace, fields, two blank lines, methods,
	 * and "}// end of class Foo".
	 */
	@Override
	public String generateClass() {
		CodeBuilder file = new CodeBuilder();
		if (_package != null && !_package.equals(""))
			file.appendLine("package " + _package + ";");
		
		for (String _import : imports)
		{
			file.appendLine("import " + _import + ";");
		}
		file.appendLine();
		file.appendLine();
		file.append("public ");
		
		if (isFinal)
			file.append("final ");
		
		if (isAbstract)
			file.append("abstract ");
		
		file.append(isInterface ? "interface " : "class ");
		file.append(className);
		// An interface lists a superclass and its interfaces in one extends clause.
		boolean hasSuperClass = superClass != null && !superClass.equals("");
		if (hasSuperClass) 
			file.append(" extends " + superClass);
		
		if (interfaces.size() > 0)
		{
			if (isInterface)
				file.append(hasSuperClass ? ", " : " extends ");
			else
				file.append(" implements ");
			
			for (int i = 0; i < interfaces.size(); i++)
			{
				file.append(interfaces.get(i));
				if (i < interfaces.size() - 1)
					file.append(", ");
			}
		}
		file.appendLine();
		file.appendLine("{");
		
		file.incrementTabs();
		for (IField f : fields)
		{
			file.appendLine(f.toString());
		}
		
		file.appendLine();
		file.appendLine();
		for (IMethod m : methods)
		{
			String method = m.toString();
			// For interfaces the rendered method is cut at its first '{' and closed with ';', so
			// the method text must contain a '{' or substring throws
			// StringIndexOutOfBoundsException.
			if (isInterface)
			{
				file.appendLine(method.substring(0, method.indexOf('{')) + ";");
			}
			else
				file.appendLine(method);
		}
		file.decrementTabs();
		
		file.appendLine("}// end of class " + className);
		file.appendLine();
		
		return file.toString();
	}

	@Override
	public boolean isInterface() {
		return isInterface;
	}

	@Override
	public void setInterface(boolean isInterface) {
		this.isInterface = isInterface;
	}

	/**
	 * Imports are kept unique by string equality, so the same import is written once.
	 */
	@Override
	public void addImport(String _import) {
		if (!imports.contains(_import))
		{
			imports.add(_import);
		}
	}
	
	/**
	 * Renders the whole source afresh on each call.
	 */
	public String toString()
	{
		return generateClass();
	}

	@Override
	public boolean isAbstract() {
		return isAbstract;
	}

	@Override
	public boolean isFinal() {
		return isFinal;
	}

	@Override
	public void setAbstract(boolean isAbstract) {
		this.isAbstract = isAbstract;
	}

	@Override
	public void setFinal(boolean isFinal) {
		this.isFinal = isFinal;
	}
}

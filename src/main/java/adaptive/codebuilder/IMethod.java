/*
 * Mutable description of one generated method: name, return type, parameter strings, access level,
 * static flag, a CodeBuilder body, and thrown exceptions added one at a time.
 */
package adaptive.codebuilder;

public interface IMethod {
	public String getName();
	public void setName(String name);
	public String getReturnType();
	public void setReturnType(String returnType);
	public String[] getParams();
	public void setParams(String[] params);
	public AccessLevel getAccessLevel();
	public void setAccessLevel(AccessLevel accessLevel);
	public CodeBuilder getBody();
	public void setBody(CodeBuilder body);
	public boolean isStatic();
	public void setStatic(boolean isStatic);
	
	public void addThrows(String exception);
}

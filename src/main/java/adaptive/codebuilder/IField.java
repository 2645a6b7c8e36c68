/*
 * Mutable name, type, access level and static flag of one generated field.
 */
package adaptive.codebuilder;

public interface IField {
	public String getName();
	public void setName(String name);
	public String getType();
	public void setType(String type);
	public AccessLevel getAccessLevel();
	public void setAccessLevel(AccessLevel accessLevel);
	public boolean isStatic();
	public void setStatic(boolean isStatic);
}

/*
 * Holds the name, type, access level and static flag of one generated field. toString renders it
 * as a declaration line such as "private static int count;", and ClassGenerator.generateClass
 * writes one such line per field.
 */
package adaptive.codebuilder;

public class Field implements IField {
	private String name;
	private String type;
	private AccessLevel accessLevel;
	private boolean isStatic;
	
	public Field(String type, String name, AccessLevel level, boolean isStatic)
	{
		this.accessLevel = level;
		this.isStatic = isStatic;
		this.name = name;
		this.type = type;
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		switch (accessLevel)
		{
			case Public:
				sb.append("public ");
				break;
			case Protected:
				sb.append("protected ");
				break;
			case Private:
				sb.append("private ");
				break;
		}
		
		if (isStatic)
			sb.append("static ");
		
		sb.append(type + " " + name + ";");
		
		return sb.toString();
	}
	
	/**
	 * Compares by name only, against any IField.
	 */
	public boolean Equals(Object obj)
	{
		if (obj != null && obj instanceof IField)
		{
			return ((IField)obj).getName().equals(name);
		}
		
		return false;
	}
	
	/**
	 * Uses Object's identity-based hash.
	 */
	public int hashCode()
	{
		return super.hashCode();
	}

	@Override
	public AccessLevel getAccessLevel() {
		return accessLevel;
	}

	@Override
	public void setAccessLevel(AccessLevel accessLevel) {
		this.accessLevel = accessLevel;
	}

	@Override
	public boolean isStatic() {
		return isStatic;
	}

	@Override
	public void setStatic(boolean isStatic) {
		this.isStatic = isStatic;
	}
	@Override
	public String getName() {
		return name;
	}
	@Override
	public void setName(String name) {
		this.name = name;
	}
	@Override
	public String getType() {
		return type;
	}
	@Override
	public void setType(String type) {
		this.type = type;
	}
}

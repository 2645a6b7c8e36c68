/*
 * Models one generated Java method as signature parts plus a CodeBuilder body, and renders it as
 * source text in toString. Callers build a method, append lines to the body from getBody, and
 * optionally add throws entries before rendering. Equality and hashing use only the name and the
 * parameter strings, so two methods differing only in return type, access, static flag, throws or
 * body are equal.
 */
package adaptive.codebuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to generate a method
 *
 */
public class Method implements IMethod {
  protected
    String name;
  protected
    String returnType;
  protected
    AccessLevel accessLevel;
  protected
    boolean isStatic;
  protected
    String params[];
  protected
    CodeBuilder body;
  protected
    List<String> _throws = new ArrayList<String>();


  /**
   * The body starts one tab in so that lines appended later render indented inside the method
   * braces; a no-argument varargs call gives an empty params array, not null.
   */
  public Method(String name, String type, AccessLevel level, boolean isStatic, String... params) {
    this.accessLevel = level;
    this.isStatic = isStatic;
    this.name = name;
    this.params = params;
    this.returnType = type;
    body = new CodeBuilder();
    body.incrementTabs();
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    switch(this.accessLevel) {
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
    if (this.isStatic)
      sb.append("static ");

    // For name "add", type "int" and params {"int a", "int b"} this yields "int add(int a, int
    // b)"; an empty return type, as ProxyGenerator uses for its constructor, leaves only a space
    // before the name.
    sb.append(this.returnType + " " + this.name + "(");
    // A null params array renders as an empty list "()".
    if (this.params != null) {
      for(int i=0; i<this.params.length; i++) {
        sb.append(this.params[i]);
        if (i < this.params.length - 1)
          sb.append(", ");
      }
    }
    sb.append(")");

    // A throws clause appears only once addThrows has been called at least once, listing entries
    // in the order they were added.
    if (_throws.size() > 0) {
      sb.append(" throws ");
      for(int i=0; i<_throws.size(); i++) {
        sb.append(_throws.get(i));
        if (i < _throws.size() - 1)
          sb.append(", ");
      }
    }

    // The platform line separator from the system property is used, so the generated text's line
    // endings follow the host system.
    sb.append("{" + System.getProperty("line.separator"));
    sb.append(body.toString() + System.getProperty("line.separator"));
    sb.append("}//end method " + name + System.getProperty("line.separator"));

    return sb.toString();
  }
  
  public boolean equals(Object obj) {
    if (obj == null || !(obj instanceof Method))
      return false;
    Method meth = (Method)obj;
    // Parameter strings are compared whole, including their names, so "int a" and "int b" make two
    // methods unequal.
    if (!meth.getName().equals(this.name))
      return false;
    else {
      // One null and one non-null params array are unequal; both null are equal.
      if ((meth.params == null && this.params != null) ||
          (meth.params != null && this.params == null))
        return false;
      if (meth.params == null && this.params == null)
        return true;
      if (meth.params.length != this.params.length)
        return false;
      for(int i=0; i<this.params.length; i++)
        if (!meth.params[i].equals(this.params[i]))
          return false;
    }

    return true;
  }
  
  public int hashCode() {
    // Built from the same name and parameters that equals compares.
    return 31 * name.hashCode() + java.util.Arrays.hashCode(params);
  }

  public void addThrows(String _throws) {
    this._throws.add(_throws);
  }

  public AccessLevel getAccessLevel() {
    return this.accessLevel;
  }

  public void setAccessLevel(AccessLevel accessLevel) {
    this.accessLevel = accessLevel;
  }

  public CodeBuilder getBody() {
    return this.body;
  }

  public void setBody(CodeBuilder body) {
    this.body = body;
  }

  public boolean isStatic() {
    return this.isStatic;
  }

  public void setStatic(boolean isStatic) {
    this.isStatic = isStatic;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String[] getParams() {
    return params;
  }

  public void setParams(String[] params) {
    this.params = params;
  }

  public String getReturnType() {
    return returnType;
  }

  public void setReturnType(String returnType) {
    this.returnType = returnType;
  }

}

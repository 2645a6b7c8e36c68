package adaptive.misc;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.bcel.Repository;
import org.apache.bcel.classfile.Attribute;
import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.Constant;
import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.InnerClass;
import org.apache.bcel.classfile.InnerClasses;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.util.ClassPath;
import org.apache.bcel.util.ClassVector;

/** Miscellaneous methods used in multiple
 *  places in the DRMI (i.e. compiler, analyzer, advisor) code.
 */
public abstract class Utility {
    
    /**
     * When the class path begins with ".<separator>drmi.jar", the first "drmi.jar" becomes an
     * absolute path under user.dir, so it still resolves when the working directory changes.
     */
    public static String getCompilationClassPath() {
        String path = System.getProperty("java.class.path");
        String pathStart = ".".concat(System.getProperty("path.separator")).concat("drmi.jar");
        if ( path.startsWith(pathStart) ) {
            path = replace(path,"drmi.jar",System.getProperty("user.dir") + File.separator + "drmi.jar");
        }
        return path;
    }

  /** Helper method to get rid of annoying array syntax.
   *  e.g. get "LFOO/BAR;" from "[[LFOO/BAR;", or "FOO" from "FOO[]".
   */
  public static String stripArraySyntax(String typeName) {
    // Both the JVM form ("[[LFOO/BAR;") and the source form ("FOO[]") are accepted; in JVM form
    // the leading 'L' and trailing ';' are kept.
    if (!typeName.contains("[")) return typeName;

    if (typeName.startsWith("[")) {
      return typeName.substring(typeName.lastIndexOf('[')+1);
    } else {
      return typeName.substring(0, typeName.indexOf('['));
    }
  } 

  public static int getArrayDimensions(String typeName) {
    int count = 0;
    if (typeName.startsWith("[")) {
      // Counts leading '[' in JVM form, for example "[[I" gives 2; in source form it counts every
      // '[', so "int[][]" gives 2.
      for (int i=0; typeName.charAt(i)=='['; i++) {
        count++;
      }
    } else {
      for(int index = typeName.indexOf('['); index != -1; index = typeName.indexOf('[', index + 1)) {
        count++;
      }
    }
    return count;
  }

  public static BufferedWriter getWriter(String filename) throws IOException {
    // first insure that the path exists
    int index = filename.lastIndexOf('/');
    if (filename.lastIndexOf('\\') > index)
      index = filename.lastIndexOf('\\');
    File directory = new File(filename.substring(0,index+1));
    if (!directory.exists())
      directory.mkdirs();
    return new BufferedWriter(new FileWriter(filename));
  }
  
  private static void createDirectories(String path) {
    File dirToWrite = new File(path);
    dirToWrite.mkdirs();
  }
  
  public static int getDescriptorArrayDimensions(String arrayType) {
    int ndx = 0;
    // Counts leading '[' only, so "int[]" gives 0.
    while (ndx < arrayType.length() &&
            arrayType.charAt(ndx) == '[') {
      ndx++;
    }
    return ndx;
  }

  public static boolean isArrayType(String arrayType) {
    // Fails on an empty string, since charAt(0) has no character to read.
    if (arrayType.charAt(0) == '[')
        return true;
    return false;
  }
    
  // "[[[Ljava/lang/Object" --> "java/lang/Object"
  public static String getBaseTypeFromArray(String arrayType) {
    if (!Utility.isArrayType(arrayType))
            return arrayType;
    String result = arrayType;
    if(result.startsWith("class ")) result = result.substring(6);
    else if(result.startsWith("interface ")) result = result.substring("interface ".length());
    
      
    // For example "[[Ljava/lang/Object;" drops "[[", then "L", then ";", which gives
    // "java/lang/Object"; a primitive array such as "[I" would come out as "".
    while (result.charAt(0) == '[') {
        result = result.substring(1);
    }
    result = result.substring(1); // the class name comes after the array
    // info. "Lsun/.../..."
    result = result.replace(";", "");
    return result;
  }
  
      
  public static String rootName(String className) {
    return className.substring(className.lastIndexOf('.') + 1);
  }
  
  public static String getFormattedType(String type) {
    String result = type;
    if(result.startsWith("class ")) result = result.substring(6);
    else if(result.startsWith("interface ")) result = result.substring("interface ".length());
    // Source syntax names a nested class with '.', e.g. a.Outer$Inner gives a.Outer.Inner.
    result = result.replace('$', '.');
    if (!isArrayType(result))
        return result;
    int dimensions = 0;
    while (result.charAt(0) == '[') {
        result = result.substring(1);
        dimensions++;
    }
    // For example "[[Ljava/lang/String;" becomes "java/lang/String[][]", with the '/' separators
    // kept, and "[[I" becomes "int[][]".
    if (result.charAt(0) != 'L')
        result = SignatureData.toSourceType(result); // a primitive letter such as "I"
    else {
        result = result.substring(1); // the class name comes after the array
        // info. "Lsun/.../..."
        result = result.replace(";", "");
    }
    for (int i = 0; i < dimensions; i++) {
        result += "[]";
    }
    return result;
}

  public static String getRemoteInterface(String remoteClassName) {
  	JavaClass remoteClass = Utility.getJavaClass(remoteClassName);
  	String[] interfaces = remoteClass.getInterfaceNames();
  	String remoteInterface = null;
  	for (int i=0; i < interfaces.length; i++) {
  		// Returns the first declared interface assignable to java.rmi.Remote, or null if there is
  		// none.
  		if (Utility.isAssignableFrom("java.rmi.Remote", interfaces[i])) {
  			remoteInterface = interfaces[i];
  			break;
  		}
  	}
  	return remoteInterface;  	
  }
  
  public static boolean isSerializable(String className) {
		// class name can be something like: java.util.concurrent.atomic.AtomicReference[]
		if (className.contains("["))
			className = className.substring(0, className.indexOf('['));
		if (SignatureData.isPrimitiveType(className))
			return true;
		
  	JavaClass serClass = Utility.getJavaClass(className);
  	
  	String[] interfaces = serClass.getInterfaceNames();
  	for (int i = 0; i < interfaces.length; i++) 
  		if (interfaces[i].equals("java.io.Serializable")) 
  			return true;
  	// Serializable may also come from a superclass or a superinterface.
  	return isAssignableFrom("java.io.Serializable", serClass);
  }
  
  /** Make sure the directory for the class to rewrite is in the subDirectory
   *  or one of its child directories; create new child directories as needed.
   */
  public static File insureDirectory(String subDirectory, 
                                        String classToRewrite) {
    String packageDir = "";
    int dotIdx = classToRewrite.lastIndexOf('.');
    if (-1 != dotIdx) {
      String packageName = classToRewrite.substring(0,dotIdx);
      packageDir = packageName.replace('.','/');
      packageDir = "/" + packageDir;
    }
    
    File directory = new File(subDirectory + packageDir);
    if (!directory.exists()) {
      if (!directory.mkdirs()) {
        System.out.println("Couldn't create " + directory);
        System.exit(1);
      }
    }
    // For a class in the default package the returned directory is subDirectory itself; a failure
    // to create directories ends the whole JVM.
    return (packageDir.length()==0) ? new File(subDirectory) : directory;
  }

  public static String replace(String str, String old, String replacement) {
    StringBuffer buf = new StringBuffer();
    int index, oldIndex;
    try {
    // Only the first occurrence of old is replaced, unlike String.replace.
    if( (index=str.indexOf(old))!=-1 ) {
      buf.append(str.substring(0,index));
      buf.append(replacement);
      oldIndex=index + old.length();
      buf.append(str.substring(oldIndex));
      str = buf.toString();
    }
    } catch (StringIndexOutOfBoundsException e) {
      System.err.println(e);
    }
    return str;
  }
  
  public static void printRelevantMethodNames(Class cls) {
    Method[] allMethods = cls.getDeclaredMethods();
    AccessibleObject.setAccessible(allMethods, true);
    for (int i =0; i < allMethods.length; i++) {
        int modifiers = allMethods[i].getModifiers();
      if ((!Modifier.isNative(modifiers)) &&
          (!Modifier.isPrivate(modifiers)) &&
          (!Modifier.isAbstract(modifiers))) {
        System.out.println(allMethods[i]);
      }
    }
  }
  
  /** Superclasses excluding Object.*/
  public static Object[] getSuperclasses(Class cls) {
    Vector v = new Vector();
    Class cl = cls.getSuperclass();
    while (cl != null) {
      if (!cl.equals(Object.class))
        v.addElement(cl);
      cl = cl.getSuperclass();
    }
    return v.toArray();
  }
  
  public static String getSuperclass(String className) {
    JavaClass clazz = 
      Utility.getJavaClass(className);
    return clazz.getSuperclassName();
  }
  
  public static Object[] getSuperinterfaces(String interfaceName) {
    Vector v = new Vector();
    // Follows only the first super-interface at each level, so for an interface extending several
    // others the result is a single chain, not the whole hierarchy.
    while (true) {
      JavaClass javaClass = Utility.getJavaClass(interfaceName);
      if (javaClass == null)
        throw new RuntimeException("Couldn't find interface " + 
                                   interfaceName);
      String[] superClasses = javaClass.getInterfaceNames();
      if ((superClasses.length == 0) ||
          superClasses[0].equals("java.lang.Object"))
        return v.toArray();
      v.addElement(superClasses[0]);
      interfaceName = superClasses[0];
    } 
  }
  
  public static String[] getSuperinterfacesNames(String interfaceName) {
    Vector v = new Vector();
    traverseIfacesHierarchy(v, interfaceName);
    return (String[]) v.toArray(new String[0]);
  }

  /**
   * Depth-first and without duplicate removal, so an interface reachable by two paths is listed
   * twice; the starting name is always the first element.
   */
  private static void traverseIfacesHierarchy(Vector interfaces, String ifaceName) {
    // Add current
    interfaces.add(ifaceName);
    
    // Base case - access JavaClass for interface name and
    // see whether it has super-interfaces
    JavaClass javaClass = Utility.doGetJavaClass(ifaceName);
    if (javaClass == null)
        throw new RuntimeException("Couldn't find interface " + ifaceName);
     
    String[] superIfacesNames = javaClass.getInterfaceNames();
    // Returning on an empty list or a first entry of java.lang.Object skips recursion; otherwise
    // every super-interface is visited, not just the first.
    if (superIfacesNames.length == 0 ||
        superIfacesNames[0].equals("java.lang.Object"))
        return;
    
    // If array size > 0, there are super interfaces
    for (int i = 0; i < superIfacesNames.length; i++)
        traverseIfacesHierarchy(interfaces, superIfacesNames[i]);
  }
  
  /** Superclass names excluding Object, optionally in '/' (JVM) form.
   */
  public static Object[] getSuperclasses(String className, boolean JVMForm) {
		Vector vec = new Vector();
    while (true) {
      JavaClass javaClass = Utility.getJavaClass(className);
      // Stops before java.lang.Object, so a class extending Object directly yields an empty array.
      String superClass = javaClass.getSuperclassName();
      if (superClass == null ||
          superClass.equals("java.lang.Object"))
        return vec.toArray();
      if (JVMForm)
        superClass = superClass.replace('.', '/');
			vec.addElement(superClass);
      className = superClass;
    } 
  }
  
  public static Object[] getSuperclasses(String className) {
  	return getSuperclasses(className, false);
  }

  public static Class getBaseClass(Class cls) {
    Object[] superclasses = Utility.getSuperclasses(cls);
    if (superclasses.length == 0)
      return cls; // there are no superclasses
    
    // The last element is the topmost superclass below Object, because getSuperclasses lists them
    // nearest first.
    return (Class) superclasses[superclasses.length-1];
  }
  
  public static String getBaseClass(String className) {
    Object[] superclasses = Utility.getSuperclasses(className);
    if (superclasses.length == 0)
      return className; // there are no superclasses
    
    return (String) superclasses[superclasses.length-1];
  }
  
  /** Superclasses up to, but not including, the first system class.
   */
  public static Object[] getNonSystemSuperclasses(Class cls) {
    Vector v = new Vector();
    Class cl = cls.getSuperclass();
    while (cl != null) {
      String className = cl.getName();
      if (isSystemClass(className))
        break;
      v.addElement(cl);
      cl = cl.getSuperclass();			
    }
    return v.toArray();
  }
  
  public static String getFirstSystemSuperClass(String className) {
	  try {
	  	ClassPath class_path = new ClassPath();
	    // Parses each class in turn up the superclass chain and returns the first name that
	    // isSystemClass accepts, which may be the starting class itself; an I/O failure gives "".
	    while (true) {
		  
		  InputStream is = class_path.getInputStream(className);
		  JavaClass javaClass = new ClassParser(is, className).parse();
		  is.close();
		  
	      if (isSystemClass(className)) return className;
	      
	      String superClass = javaClass.getSuperclassName();
	      className = superClass;
	    } 
	  } catch (IOException e) {
		  	e.printStackTrace();
	  }
	  
	  return "";
  }
  
  /**
   * Prefixes end with their separator; "com.sun." and "com/sun/" span two package names.
   */
  static Set _systemPrefixes = new HashSet();
  // class names can be like sunw.io.Serializable
  static {
    _systemPrefixes.add("java.");
    _systemPrefixes.add("javax.");
    _systemPrefixes.add("sun.");
    _systemPrefixes.add("sunw.");
    _systemPrefixes.add("com.sun.");
    _systemPrefixes.add("java/");
    _systemPrefixes.add("javax/");
    _systemPrefixes.add("sun/");
    _systemPrefixes.add("sunw/");
    _systemPrefixes.add("com/sun/");

  }

  /** Helper method to strip out class name from a fully qualified
   *  array name.
   *  @param arrayClassName array class name ala Class.getName()
   */
  public static String baseArrayClassName(String arrayClassName) {
	  // For example "[[Lfoo.Bar;" gives "foo.Bar" and "[[I" gives "I"; with no '[' in the name,
	  // braceIdx is -1 and the first character is checked.
	  int braceIdx = arrayClassName.lastIndexOf('[');
	  if (arrayClassName.charAt(braceIdx + 1) == 'L')
		  return arrayClassName.substring(braceIdx + 2, arrayClassName.length()-1);
	  else
		  return arrayClassName.substring(braceIdx + 1, arrayClassName.length());
	  
  } 
  
  /**
   * The text up to and including the first '.' or '/' is checked, so "java.util.List" matches
   * "java.", and then the text up to the second one, so "com.sun.Foo" matches "com.sun."; a name
   * with a '.' is never checked against its '/' prefix.
   */
  public static boolean isSystemClass(String className) {
    // The check is based on package declaration.
    int dotIdx = className.indexOf(".");
    int slashIdx = className.indexOf("/");
    if(-1 != dotIdx){
      return _systemPrefixes.contains(className.substring(0, dotIdx+1))
          || _systemPrefixes.contains(className.substring(0, className.indexOf('.', dotIdx+1)+1));
      }
    else if (-1 != slashIdx){
      return _systemPrefixes.contains(className.substring(0, slashIdx+1))
          || _systemPrefixes.contains(className.substring(0, className.indexOf('/', slashIdx+1)+1));
      }
    else return false;
  }

  public static String packageName(String fullClassName) {
    int idx = fullClassName.lastIndexOf('.');
    return (-1==idx) ? "" : fullClassName.substring(0, idx);
  }

  public static boolean isInterface(String className) {
    try {
       return Class.forName(className.replace('/','.')).isInterface();
    } catch (ClassNotFoundException e) {
       System.err.println(e);
    }
    return false;
  }

  /** Searches for native methods in the given class.
   *
   * @param    className        name of the class to inspect in Java format.
   * @return   true if the class has Java native methods, otherwise false.
   */
  public static boolean hasNativeMethods(String className) {
      JavaClass javaClass = Utility.getJavaClass(className);
      org.apache.bcel.classfile.Method[] methods = javaClass.getMethods();
      for (int i=0; i < methods.length; i++)
          if (methods[i].isNative())
              return true;
      return false;
  }
  
  // JavaClass cache
  private static class JavaClassCache {
    // parsed classes, keyed by '/'-separated class name or by class file path
    private static Map _nameToJavaClass = new HashMap();
    public static JavaClass obtainJavaClass(String className) {
      // standardize the name to format 'com/sun/application'
      // allow method receive both '.' and '/'
      if (!className.endsWith(".class"))
          className = className.replace('.','/');
      
      // Cache keys are '/'-separated names or raw ".class" paths, so "a.b.C" and "a/b/C" share one
      // entry but a file path and its class name are separate keys unless the file branch below
      // also stores the short name.
      JavaClass javaClass = (JavaClass) _nameToJavaClass.get(className);
      if (javaClass == null) {
          String shortClassName = null;
          try {
            if (className.endsWith(".class")) {
                javaClass = new ClassParser(className).parse();
                shortClassName = javaClass.getClassName();
            } else {
                // This uses ClassParser taking input stream from the ClassPath
                ClassPath class_path = new ClassPath();
                InputStream is = class_path.getInputStream(className);
                
                ClassParser cp = new ClassParser(is, className);
                javaClass = cp.parse();
                is.close();
            }
          } catch (Exception e) {
	          // fall back to the BCEL repository
	          javaClass = lookupInRepository(className);
	          if (javaClass != null) return javaClass;
	          
	          e.printStackTrace();
	          
	          System.out.println(e.getMessage());
	          
          	return null;
          }
          _nameToJavaClass.put(className, javaClass);
          
          // Only the ".class" file branch sets shortClassName, so a class parsed from a file path
          // can later be found by its '/'-separated name as well.
          if (shortClassName!=null) 
            _nameToJavaClass.put(shortClassName.replace('.','/'), javaClass);
      }
      return javaClass; 
    }
    
    public static void remove(String className) {
      _nameToJavaClass.remove(className);
    }

    public static void removeAll() {
      _nameToJavaClass.clear();
    }

    public static void add(String className, JavaClass javaClass) {
      _nameToJavaClass.put(className, javaClass);
    }
  }

  /** Looks a class up in BCEL's repository, then, for the JDK's own classes, which Java 9 and
   * later no longer keep as files on a class path, in the running JVM; null if neither has it.
   */
  private static JavaClass lookupInRepository(String className) {
    try {
      return Repository.lookupClass(className);
    } catch (ClassNotFoundException e) {
      try {
        return Repository.lookupClass(Class.forName(className.replace('/', '.'), false, Utility.class.getClassLoader()));
      } catch (Exception | LinkageError e2) {
        return null;
      }
    }
  }

  /** Returns a JavaClass for the specific class.
   *
   * The class is compared against an internal cache of known classes. If the
   * class is in the cache (which internally maps to a JavaClass), the cache
   * entry is returned. Otherwise, a new instance of a JavaClass is 
   * reconstructed from the class file and returned after it is added
   * to the internal cache of known classes.
   *
   * @param    className        name of the class file to analyze.
   * @return   a JavaClass structure or null.
   */
  public static JavaClass getJavaClass(String className) {
    return JavaClassCache.obtainJavaClass(className);
  }

  /** Returns a copy of a JavaClass for the specific class.
   *
   * The JavaClass is obtained as in <code>getJavaClass</code> and a copy
   * of it is returned.
   *
   * @param    className        name of the class file to analyze.
   * @return   a JavaClass structure or null.
   */
  public static JavaClass getJavaClassCopy(String className) {
    JavaClass clazz = JavaClassCache.obtainJavaClass(className);
    return ((clazz == null) ? null : clazz.copy());
  }

  /** Returns a JavaClass for the specific class.
   *
   * The class is not compared against an internal cache of known classes. A
   * new instance of a JavaClass is always reconstructed from the class file. 
   * This information is not added to the cache in any way.
   *
   * @param    className        name of the class file to analyze.
   * @return   a JavaClass structure or null.
   */
  public static JavaClass getJavaClassFresh(String className) {
      JavaClass javaClass = null;
      try {
          if (className.endsWith(".class")) {
              javaClass = new ClassParser(className).parse();
          } else {
              // This uses ClassParser taking input stream from the ClassPath
              ClassPath class_path = new ClassPath();
              InputStream is = class_path.getInputStream(className);

              ClassParser cp = new ClassParser(is, className);
              javaClass = cp.parse();
              is.close();
          }
      } catch (Exception e) {
          // fall back to the BCEL repository
          javaClass = lookupInRepository(className);
          if (javaClass != null) return javaClass;

          e.printStackTrace();

          return null;
      }
      return javaClass; 
  }

  /** A variant of <code>getJavaClass</code> that handles inner class
   * file names written with '_' instead of '$'. 
   *
   * This is exactly the same as <code>getJavaClass</code> except for
   * retrying with any '_' chars changed to '$' if the class isn't found.
   * For example, this might result in Dynamic/resource/DynamicResource
   * being renamed Dynamic$resource$DynamicResource. Note that '_' is a 
   * valid character to have in a java name, so avoiding renames seems valuable, if possible.
   * 
   * @param    className        name of the class file to analyze.
   * @return   a JavaClass structure.
   */
  public static JavaClass doGetJavaClass(String className) {
    JavaClass javaClass = null;
    
    /* Could still theoretically fail if there was a class 
       containing a real underscore in its name. */
      
    javaClass = getJavaClass(className);
    if (javaClass == null) {
        // The retry replaces every '_' with '$', so a name with a real underscore is found only by
        // the first lookup.
        javaClass = getJavaClass(className.replace('_','$'));
        if (javaClass == null && className.endsWith("__IMPL")) {
            // Cuts the suffix by the length constant, swaps '_' for '$' only in the stem and then
            // re-appends "__IMPL", so the underscores of the suffix itself survive the rename.
            String newName = className.substring(0, className.length() - Consts.IFaceImplSuffixLen);
            newName = newName.replace('_','$') + "__IMPL";
            javaClass = getJavaClass(newName);
        }
    }
    return javaClass;
  }

  /** A variant of <code>getJavaClassFresh</code> that handles inner class
   * file names written with '_' instead of '$'. 
   *
   * This is exactly the same as <code>getJavaClassFresh</code> except for
   * retrying with any '_' chars changed to '$' if the class isn't found.
   * For example, this might result in Dynamic/resource/DynamicResource
   * being renamed Dynamic$resource$DynamicResource. 
   * 
   * @param    className        name of the class file to analyze.
   * @return   a JavaClass structure.
   */
  public static JavaClass doGetJavaClassFresh(String className) {
      JavaClass javaClass = null;

    /* Could still theoretically fail if there was a class 
       containing a real underscore in its name. */

      javaClass = getJavaClassFresh(className);
      if (javaClass == null) {
          javaClass = getJavaClassFresh(className.replace('_','$'));
          if (javaClass == null && className.endsWith("__IMPL")) {
              String newName = className.substring(0, className.length() - Consts.IFaceImplSuffixLen);
              newName = newName.replace('_','$') + "__IMPL";
              javaClass = getJavaClassFresh(newName);
          }
      }
      return javaClass;
  }

  /** A variant of <code>getJavaClassCopy</code> that handles inner class
   * file names written with '_' instead of '$'. 
   *
   * This is exactly the same as <code>getJavaClassCopy</code> except for
   * retrying with any '_' chars changed to '$' if the class isn't found.
   * For example, this might result in Dynamic/resource/DynamicResource
   * being renamed Dynamic$resource$DynamicResource.
   * 
   * @param    className        name of the class file to analyze.
   * @return   a JavaClass structure.
   */
  public static JavaClass doGetJavaClassCopy(String className) {
      JavaClass javaClass = null;
    
      /* Could still theoretically fail if there was a class 
         containing a real underscore in its name. */
    
      javaClass = getJavaClassCopy(className);
      if (javaClass == null) {
        javaClass = getJavaClassCopy(className.replace('_','$'));
        if (javaClass == null && className.endsWith("__IMPL")) {
            String newName = className.substring(0, className.length() - Consts.IFaceImplSuffixLen);
            newName = newName.replace('_','$') + "__IMPL";
            javaClass = getJavaClassCopy(newName);
        }
      }
    return javaClass;
  }


  /** Removes the specified class name from the static cache of JavaClass objects.
   */
  public static void removeFromCache(String className) {
    JavaClassCache.remove(className);
  }
  
  
  /** Clears the static cache of JavaClass objects.
   */
  public static void clearClassCache() {
      JavaClassCache.removeAll();
  }


  
 /** Adds a pre-computed JavaClass object to the class cache. 
  * 
  * Note that when superclass names are retrieved, they are returned in
  * the '/' format, so entries are added to the cache for both the name retrieved 
  * from the JavaClass, as well as the supplied key.
  * 
  */
  public static void addToCache(String className, JavaClass javaClass) {
    JavaClassCache.add(className, javaClass);
    // Storing under both keys lets a later lookup by the '/' form of the class name hit this
    // precomputed object instead of parsing the class file again.
    JavaClassCache.add(javaClass.getClassName().replace('.','/'), javaClass);
  }
  
  /** Checks whether possibleSubclassClassName is equal to or a subclass of className.
  */
  public static boolean isAssignableFrom(String className, String possibleSubclassClassName) {

      if(!(className.endsWith(".class")||possibleSubclassClassName.endsWith(".class"))){
          className = className.replace('.', '/');
          possibleSubclassClassName = possibleSubclassClassName.replace('.','/');
      }
    
    if (className.equals(possibleSubclassClassName)) return true;

    // need to extract the JavaClass objects and pass to instanceOf
    // className may be an absolute path
    JavaClass c1 = Utility.getJavaClass(className);
    JavaClass c2 = Utility.getJavaClass(possibleSubclassClassName);

    return instanceOf(c2 , c1);      
  }
  
/** Checks whether possibleSubclassClassName is equal to or a subclass of className.
Returns false if either class is an interface.
*/

 public static boolean isAssignableFromNotInterfaces(String className, String possibleSubclassClassName) {

      if (!(className.endsWith(".class") || possibleSubclassClassName.endsWith(".class"))) {
         className = className.replace('.', '/');
         possibleSubclassClassName = possibleSubclassClassName.replace('.','/');
	}

	if (className.equals(possibleSubclassClassName)) 
	 return true;

        // need to extract the JavaClass objects and pass to instanceOf
        // className may be an absolute path
         JavaClass c1 = Utility.getJavaClass(className);
         JavaClass c2 = Utility.getJavaClass(possibleSubclassClassName);

	boolean isC1Interface = c1.isInterface();
	boolean isC2Interface = c2.isInterface();

	if (!isC1Interface && !isC2Interface)
          return instanceOf(c2 , c1);
	else
	  return false;      

  }

/** Sorts class names so that subclasses come before their superclasses.
 */
	public static void sortAssignableClasses(List input) {
	  // Ordering rule: if s1 is assignable from s2 (s2 is s1 or a subclass of it), s1 sorts after
	  // s2; unrelated names are compared again using their superclass names, recursing up both
	  // hierarchies.
	  Collections.sort(input, new Comparator() {
		 public int compare(Object o1, Object o2) {
			 String s1= (String) o1;
			 String s2= (String) o2;
			 if (o1.equals(o2))
				return 0;
			 if (Utility.isAssignableFrom(s1,s2))
				return 1;
			 if (Utility.isAssignableFrom(s2,s1))
				return -1;
			 s1= Utility.getSuperclass(s1);
			 s2= Utility.getSuperclass(s2);
			 // Recursion stops once one name becomes assignable from the other or both names are
			 // equal; the superclass names come back in '.' form, and isAssignableFrom converts
			 // them before comparing.
			 return compare(s1,s2);
		 }
		 // Comparator.equals only reports whether two comparators are equivalent; it plays no part
		 // in sorting.
		 public boolean equals(Object obj) {
			 return false;
		 }
	  });

	}
	

  public static boolean isAssignableFrom(String className, JavaClass possibleSubJavaClass) {
    className = className.replace('.','/');
    if (possibleSubJavaClass.getClassName().replace('.','/').equals(className)) return true;
    // need to extract the JavaClass object and pass to instanceOf
    // c1 might be an absolute path
    JavaClass c = Utility.getJavaClass(className);
    return instanceOf(possibleSubJavaClass , c);
  }

  /* Determines whether the argument clazz is a subclass of super_class,
     or an implementation of it if super_class is an interface.
	  */
	  public static boolean instanceOf(JavaClass clazz, JavaClass super_class) {

          if (clazz==null || super_class == null) return false;
		  // Interfaces are handled entirely by implementationOf; the loop below only collects
		  // superclasses.
		  if (super_class.isInterface()) {
			  return implementationOf(clazz,super_class);
		  }
		  ClassVector vec=new ClassVector();
		  String superClassName=null;
		  JavaClass cl=clazz;
		  // Walks the superclass chain, stopping at java.lang.Object or at the first superclass
		  // that cannot be loaded, and collects each loaded class.
		  do {
			  superClassName = cl.getSuperclassName();
              cl = Utility.getJavaClass(superClassName);
			  if (cl==null) break;
			  vec.addElement(cl);
		  } while (!cl.getClassName().equals("java.lang.Object"));
		   JavaClass[] super_classes = vec.toArray();
		  for (int i=0; i < super_classes.length; i++) {
              if (super_classes[i].getClassName().equals(super_class.getClassName())) return true;
			  if (super_class.isInterface()) return implementationOf(clazz,super_class);
		  }
    
	  return false;
	}
    
    public static boolean implementationOf(JavaClass clazz, JavaClass inter) {
		String[] interfaces;
        JavaClass cl=clazz;
		// Checks the interfaces declared on clazz and each of its superclasses, including all
		// superinterfaces of each, until java.lang.Object is reached.
		while (!cl.getClassName().equals("java.lang.Object")) {
            interfaces = cl.getInterfaceNames();
            for (int j=0; j < interfaces.length; j++) {
                String[] super_interfaces = Utility.getSuperinterfacesNames(interfaces[j]);
                for (int i=0; i < super_interfaces.length; i++) {
                    if (super_interfaces[i].equals(inter.getClassName()))
                        return true;
                }
            }
            cl=Utility.getJavaClass(cl.getSuperclassName());
		}
		return false;
	}

    
    /**
     * Get simple class name from a '.' or '/' separated full class name:
     * e.g, fullClassName: org.jaxen.XPathSyntaxException
     *      return:        XPathSyntaxException
     *      
     * @param fullClassName
     */
    public static String simpleClassName(String fullClassName) {
    	int dotIdx = fullClassName.lastIndexOf(".");
    	int slashIdx = fullClassName.lastIndexOf("/");
    	if (-1 != dotIdx)
    		return fullClassName.substring(dotIdx + 1);
    	else if (-1 != slashIdx)
    		return fullClassName.substring(slashIdx + 1);
    	else 
    		return fullClassName;
    }
    
    /** Get interface names of the class
    *
    * @param    className        name of the class to analyze.
    * @return   a String[] of interface names.
    */
    public static String[] getInterfacesNames(String className) {
    	
    	JavaClass javaClass = Utility.getJavaClass(className);
    	return javaClass.getInterfaceNames();
    }
    
    /** Returns <code>true</code> if and only if <code>innerClassCandidate</code>
     *  is an inner class of <code>className</code>. 
     *
     *  <p>For example, since SwingUtilities$1 is a child of SwingUtilities,
     *  this method should return <code>true</code>
     */
     public static boolean isInnerClassOf(String className, String innerClassCandidate) {
        if (-1 == innerClassCandidate.indexOf('$'))
          return false;

        className = className.replace('.','/');
        innerClassCandidate = innerClassCandidate.replace('.','/');

        int idx = innerClassCandidate.indexOf(className);
        if (-1 == idx )
          return false;
        int suffixIdx = idx + className.length();
        if (suffixIdx >= innerClassCandidate.length())
          return false;
        if (innerClassCandidate.charAt(suffixIdx) == '$') 
          return true;
        return false;
    }

    /**
     * @returns true if the className has prefix - "remotecapable" followed
     * by a system class name
     */
    public static boolean isRemotecapableSystemClass(String className) {
      if (!className.startsWith("remotecapable"))
        return false;
      // Skips 14 characters, one more than the length of "remotecapable", which assumes a
      // separator follows the prefix.
      String coreClassName = className.substring(14);
      return isSystemClass(coreClassName);
    }

    public static boolean hasMethod(JavaClass javaClass, String methodName, String methodSig) {
        org.apache.bcel.classfile.Method[] meths = javaClass.getMethods();
        for (int i = 0; i < meths.length; i++) {
            if (meths[i].getName().equals(methodName) &&
                meths[i].getSignature().equals(methodSig))
                return true;
        }
        return false;
    }



    /**
     * Load the inner classes of a JavaClass.
     * @return a string array of class names (with null elements for the class itself
     * or unnamed entries), or null if there is no InnerClasses attribute or there was an exception
     */
    public static String[] getInnerClassesNames(JavaClass javaClass) {
    	String[] innerClasses = null;
        try {
        Attribute[] attrs = javaClass.getAttributes();
        // Inner names from the attribute are plain simple names, so the outer class name plus '$'
        // is put in front of them.
        String packagePrefix = javaClass.getClassName() + "$";
        for (int i=0; i <attrs.length; i++) {
        if (attrs[i] instanceof InnerClasses) {
          InnerClass[] ics = ((InnerClasses) attrs[i]).getInnerClasses();
          ConstantPool cp = javaClass.getConstantPool();
                  innerClasses = new String[ics.length];
          for (int j=0; j < ics.length; j++) {
            int nameIndex = ics[j].getInnerNameIndex();
            // Entries with a name index of 0 (anonymous classes) stay null in the array.
            if (nameIndex > 0) {
              Constant c = cp.getConstant(nameIndex);
                          String className = cp.constantToString(c);
                          // The entry that names this class itself is recorded as null, so callers
                          // must skip null elements.
                          if (javaClass.getClassName().endsWith("$" + className)) {
                            innerClasses[j] = null;
                          } else {
                            innerClasses[j] = packagePrefix + className;
                          }
            }
          }
          return innerClasses;
        }
        }
        return innerClasses;
        } catch (Exception e) {
        	e.printStackTrace();
        	return null;
        }
    }

    /**
     * Load the inner classes of a JavaClass that are interfaces.
     * @return a string array of interface names,
     * or null if no inner class names could be obtained
     */
    public static String[] getInnerInterfacesNames(JavaClass javaClass) {
        String[] innerClasses = getInnerClassesNames(javaClass);
        if (innerClasses == null) return null;
        Vector v = new Vector();
        for (int i=0; i < innerClasses.length; i++) {
           if (innerClasses[i] != null) {
              JavaClass curClass = getJavaClass(innerClasses[i]);
              if (curClass != null && curClass.isInterface()) {
                  v.addElement(innerClasses[i]);
              }
           }
        }
        String[] innerInterfaces = new String[v.size()];
        for (int i=0; i < innerInterfaces.length; i++) {
          innerInterfaces[i] = (String) v.elementAt(i);
        }
        return innerInterfaces;
    }

    /**
     * Copy java class file to destination directory/folder, preserve package hierarchy.
     * @param sourcePath
     * @param destDir
     * @return true upon success
     */
    public static boolean copyClassFile(String sourcePath, String destDir) {
    	try {
    		if (!sourcePath.endsWith(".class"))
    			sourcePath = sourcePath.replace('.', '/');
    		JavaClass javaClass = Utility.getJavaClass(sourcePath);

    		// Destination directory
    		File dir = new File(destDir.replace('.', '/')); 
    		// File path below it corresponding to the package name
    		File dest = new File(dir, 
    				javaClass.getClassName().replace('.', '/') + ".class");
    		javaClass.dump(dest);
    	} catch (Exception e) {
    		e.printStackTrace();
    		return false;
    	}
    	return true;
    }
    
    public static Object[] getExternallyVisibleReferencedClasses(JavaClass javaClass) {
    	Set classes = new HashSet();
        classes.add(javaClass.getClassName());
        org.apache.bcel.classfile.Method[] methods = javaClass.getMethods();
        
        for (int m = 0; m < methods.length; m++) {
            getClassNamesFromMethodSignature(methods[m].getSignature(), classes);
        }
        return classes.toArray();
    }
    
    public static Set getClassNamesFromMethodSignature(String signature, Set classes) {
        SignatureData sd = new SignatureData(signature);
		int i;
		// Goes one step past the last argument so the return type is handled too; array types are
		// reduced to their element type and primitives are skipped.
		for (i=0; i < sd.numArguments()+1; i++) {
			String type = "";
			if (i==sd.numArguments()) {
				type = SignatureData.arrayBaseType(sd.getReturnType());
			} else if (sd.isArrayArgument(i)) {
				type = SignatureData.arrayBaseType(sd.getArgType(i));
			} else {
				type = sd.getArgType(i);
			}
			if (SignatureData.isPrimitiveType(type))
				continue;
			classes.add(type.replace('/', '.'));
		}
		return classes;
    }

    
	public static Set buildFileLinesSet(String fileName) {
		Set lines = new HashSet();
		try {
	        InputStreamReader stream =  new InputStreamReader(new FileInputStream(fileName));
	        BufferedReader reader = new BufferedReader(stream);
	        String path = null;
              // Lines go into a set, so duplicate lines collapse and their order is lost; on an
              // error, whatever lines were read so far are returned.
              while ((path = reader.readLine()) != null) {
              	lines.add(path);
              }
              reader.close();
           
		} catch (Exception e) {
				System.out.println(e.getMessage());
		}
		return lines;
	}    

	public static String getPackageName(String className) {
		String packageName = "";
		int index = className.lastIndexOf('.');
		// A '/' is tried only when there is no '.'; an index of 0 (a leading separator) gives "".
		if (index < 0)
			index = className.lastIndexOf('/');
		if (index > 0)
			packageName = className.substring(0, index);
		return packageName;
	}
	
	public static boolean hasSystemParentClass(String className) {
		JavaClass cl = Utility.getJavaClass(className);
		String superClassName = cl.getSuperclassName();
		return isSystemClass(superClassName);
	}


}

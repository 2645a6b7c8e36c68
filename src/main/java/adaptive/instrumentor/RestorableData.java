/*
 * Parses a text description of a remote class and its methods into parallel per-method lists. The
 * first line gives the remote class name and the stub class name; each later nonblank line
 * describes one method. Each parsed method line adds exactly one entry to each of the six lists,
 * so index i means the same method in all of them. The second constructor and the setters store
 * lists as given.
 */
package adaptive.instrumentor;

import adaptive.annotations.By;

import java.util.ArrayList;

public class RestorableData {

  private String _remoteClassName;
  private String _stubClassName;
  private ArrayList<String> _methodNames;
  private ArrayList<String> _methodSignatures;
  private ArrayList<int[]> _restorableIndexes;
  private ArrayList<int[]> _referenceIndexes;
  private ArrayList<By> _returnBy;
  private ArrayList<Boolean> _hasReturnBy;

  public RestorableData(String restorable) throws Exception {
    System.out.println("restorable is " + restorable);
    // Dropping carriage returns lets CRLF and LF input split into the same lines.
    restorable = restorable.replace("\r", "");
    String[] lines = restorable.split("\n");
    // The first line needs at least two whitespace-separated tokens, or reading first[1] throws
    // ArrayIndexOutOfBoundsException.
    String[] first = lines[0].split("\\s");
    _remoteClassName = first[0];
    _stubClassName = first[1];
    _methodNames = new ArrayList<String>();
    _methodSignatures = new ArrayList<String>();
    _restorableIndexes = new ArrayList<int[]>();
    _referenceIndexes = new ArrayList<int[]>();
    _hasReturnBy = new ArrayList<Boolean>();
    _returnBy = new ArrayList<By>();
    for (int i=1; i<lines.length; i++) {
      if (lines[i].equals(""))
        continue;
      // Splitting on a single whitespace character means two adjacent spaces produce an empty
      // token, which shifts positions and makes parseInt throw NumberFormatException.
      String results[] = lines[i].split("\\s");
      // Lines with fewer than two tokens are skipped; a line with exactly two tokens still fails
      // at results[2].
      if (results.length < 2)
        continue;
      _methodNames.add(results[0]);
      _methodSignatures.add(results[1]);
      // Layout: name, signature, restorable count and indexes, reference count and indexes, one
      // token that is not read, the return flag, then a By name if the flag is true. For tokens
      // [foo, (I)V, 2, 0, 1, 1, 2, x, true, Copy]: restorable indexes {0,1}, reference count at 5
      // gives {2}, index 7 is skipped, flag at 8 is true, By at 9 is Copy.
      int numRestParams = Integer.parseInt(results[2]);
      _restorableIndexes.add(new int[numRestParams]);
      for (int j=0; j<numRestParams; j++) {
        _restorableIndexes.get(_restorableIndexes.size()-1)[j] = Integer.parseInt(results[3+j]);
      }
      int numRefParams = Integer.parseInt(results[3+numRestParams]);
      _referenceIndexes.add(new int[numRefParams]);
      for (int j=0; j<numRefParams; j++) {
        _referenceIndexes.get(_referenceIndexes.size()-1)[j] = Integer.parseInt(results[4+numRestParams+j]);
      }
      // Boolean.parseBoolean yields true only for "true" in any case; anything else counts as
      // false.
      boolean returnBy = Boolean.parseBoolean(results[5+numRestParams+numRefParams]);
      _hasReturnBy.add(returnBy);
      if (returnBy) {
        _returnBy.add(By.valueOf(results[6+numRefParams+numRestParams]));
      }
      else {
        // With no return mode given, the entry defaults to By.Copy, so _returnBy stays aligned
        // with the other lists.
        _returnBy.add(By.Copy);
      }
    }
  }

  public RestorableData(String remoteClassName, String stubClassName, ArrayList<String> methodNames, ArrayList<String> methodSigs,
                        ArrayList<int[]> restorableIndexes, ArrayList<int[]> referenceIndexes, ArrayList<Boolean> hasReturnBy,
                        ArrayList<By> returnBy) {
    _remoteClassName = remoteClassName;
    _stubClassName = stubClassName;
    _methodNames = methodNames;
    _methodSignatures = methodSigs;
    _restorableIndexes = restorableIndexes;
    _referenceIndexes = referenceIndexes;
    _hasReturnBy = hasReturnBy;
    _returnBy = returnBy;
  }

  /**
   * Lists each method's name, signature, then restorable and reference indexes separated by a tab,
   * with ", " after every value; return modes are not printed.
   */
  public String toString() {
    String indexes = "";
    for (int i=0; i<_restorableIndexes.size(); i++) {
      indexes += "_methodName is " + _methodNames.get(i) + "\n";
      indexes += "_methodSignature is " + _methodSignatures.get(i) + "\n";
      indexes += "\t";
      for (int j=0; j<_restorableIndexes.get(i).length; j++) {
        indexes += _restorableIndexes.get(i)[j] + ", ";
      }
      indexes += "\t";
      for (int j=0; j<_referenceIndexes.get(i).length; j++) {
        indexes += _referenceIndexes.get(i)[j] + ", ";
      }
      indexes += "\n";

    }
    return "_remoteClassName is " + _remoteClassName + "\n" + indexes;
  }

  public ArrayList<String> getMethodNames() {
    return _methodNames;
  }

  public void setMethodNames(ArrayList<String> names) {
    _methodNames = names;
  }

  public ArrayList<String> getMethodSignatures() {
    return _methodSignatures;
  }

  public void setMethodSignatures(ArrayList<String> signatures) {
    _methodSignatures = signatures;
  }

  public ArrayList<int[]> getReferenceIndexes() {
    return _referenceIndexes;
  }

  public void setReferenceIndexes(ArrayList<int[]> indexes) {
    _referenceIndexes = indexes;
  }

  public String getRemoteClassName() {
    return _remoteClassName;
  }

  public void setRemoteClassName(String className) {
    _remoteClassName = className;
  }

  public ArrayList<int[]> getRestorableIndexes() {
    return _restorableIndexes;
  }

  public void setRestorableIndexes(ArrayList<int[]> indexes) {
    _restorableIndexes = indexes;
  }

  public String getStubClassName() {
    return _stubClassName;
  }

  public void setStubClassName(String className) {
    _stubClassName = className;
  }

  public ArrayList<By> getReturnBy() {
    return _returnBy;
  }

  public void setReturnBy(ArrayList<By> by) {
    _returnBy = by;
  }

  /**
   * Entry i tells whether getReturnBy().get(i) came from the input or is the Copy default.
   */
  public ArrayList<Boolean> hasReturnBy() {
    return _hasReturnBy;
  }

  public void setHasReturnBy(ArrayList<Boolean> hasReturnBy) {
    _hasReturnBy = hasReturnBy;
  }

}

/*
 * Holds an R object name together with the name of the environment it lives in. Equality and
 * hashing use both values, so it can serve as a map key. It is also written and read as two UTF
 * strings.
 */
package org.syvaza.r;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RRawObjectName extends RRaw implements ObjectNameInterface {
  private String _name;
  private String _env;
  
  /**
   * Leaves both fields null until the setters or readExternal fill them.
   */
  public RRawObjectName() {}
  /**
   * The environment defaults to ".GlobalEnv" when only a name is given.
   */
  public RRawObjectName(String name) {
    _name=name;
    _env=".GlobalEnv";
  }
  
  public RRawObjectName(String env, String name) {
    _name=name;
    _env=env;
  }

    
  public String getRObjectName() { return _name; }
  public void setRObjectName(String name) { _name=name; }
  
  public String getRObjectEnvironment() { return _env; }
  public void setRObjectEnvironment(String env) { _env=env; }
  
  /**
   * Compares against any ObjectNameInterface by name and environment, not only against
   * RRawObjectName.
   */
  public boolean equals(Object o) {
    if (o==null) return false;
    if (!(o instanceof ObjectNameInterface)) return false;
    return  ((ObjectNameInterface)o).getRObjectName().equals(_name) && ((ObjectNameInterface)o).getRObjectEnvironment().equals(_env);
  }

  public int hashCode() {
    return java.util.Objects.hash(_env, _name);
  }
  
  public String toString() {
    return "RRawObjectName:"+_env+"$"+_name;
  }

  /**
   * Environment is written before name, and readExternal must read them back in that same order.
   */
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeUTF(_env);
    out.writeUTF(_name);
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    this._env=in.readUTF();
    this._name=in.readUTF();
    
  }
  
}

/*
 * Maps names through three Hashtables: c for classes, m for methods and p for fields. Method and
 * field lookups fall back to the given name, while class lookups return null.
 */
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

public class MappingTable implements Serializable {
    Hashtable c = new Hashtable();
    Hashtable m = new Hashtable();
    Hashtable p = new Hashtable();

    MappingTable() {
    }

    String getClassMapping(String key) {
        return (String)this.c.get(key);
    }

    String lookupClassKey(String value) {
        Enumeration keys = this.c.keys();

        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            // Linear reverse search; if several keys share the value, Hashtable enumeration order
            // decides which is returned.
            if (this.c.get(key).equals(value)) {
                return key;
            }
        }

        return null;
    }

    String getMethodMapping(String owner, String name, String[] params) {
        String mapped = (String)this.m.get(this.buildKey(owner, name, params));
        return mapped == null ? name : mapped;
    }

    String getFieldMapping(String owner, String name, String[] params) {
        String mapped = (String)this.p.get(this.buildKey(owner, name, params));
        return mapped == null ? name : mapped;
    }

    String buildKey(String owner, String name, String[] params) {
        // Owner A, name f and params {I, J} give A.f.I.J; empty params give A.f.
        String key = owner + "." + name;

        for (int i = 0; i < params.length; ++i) {
            key = key + "." + params[i];
        }

        return key;
    }
}

package javax.microedition.pim;

import java.util.Enumeration;

/** Stand-in for JSR-75 PIMList: the members greenapp calls. */
public interface PIMList {
    boolean isSupportedField(int field);

    Enumeration items() throws PIMException;

    void close() throws PIMException;
}

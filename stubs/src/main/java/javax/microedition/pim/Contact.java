package javax.microedition.pim;

/** Stand-in for JSR-75 Contact (with the PIMItem members greenapp calls). */
public interface Contact {
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int TEL = 115;
    int ATTR_HOME = 8;
    int ATTR_MOBILE = 16;
    int ATTR_WORK = 512;

    String getString(int field, int index);

    String[] getStringArray(int field, int index);

    int countValues(int field);

    int getAttributes(int field, int index);
}

/*
 * Holds a named set of keyed theme values (colour slots C1 to C10, R2, R3 and AT) and stores it as
 * a text file under CalendarSnooze/themes on external storage. The constructor seeds each key with
 * a default, and putValue only replaces keys that already exist, so a loaded file can change
 * values but never add keys. save writes each entry as "$key>" followed by a Base64,
 * Java-serialized value. loadTheme reads those lines back through deserialize, which admits only
 * the listed boxed types. resolveColor turns stored colour values into real colours by expanding
 * the sentinels -1, -2 and -3 from other slots or from defaultColor.
 */
package com.sybetra.development.calendarsnooze;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;

public class Theme implements Comparable{
    /**
     * A mutable key/value pair; putValue overwrites value in place, so the order set in the
     * constructor is also the order save writes.
     */
    public static class Entry{
        public String key;
        public Serializable value;
        public Entry(String key, Serializable value){
            this.key = key;
            this.value = value;
        }
    }

    private static final String[] segmentKeys = new String[] {
            "C1", "C2", "C3", "C4", "C5", "C6", "C7", "C8", "C9", "C10", "R2", "R3"
    };

    //value types that may appear in a theme save file
    private static final List<String> valueClassNames = Arrays.asList(
            "java.lang.String", "java.lang.Number", "java.lang.Integer", "java.lang.Long",
            "java.lang.Short", "java.lang.Byte", "java.lang.Float", "java.lang.Double",
            "java.lang.Boolean", "java.lang.Character"
    );

    private List<Entry> entries;
    String name;
    /**
     * Colour substituted for any slot holding -3; it starts as Color.BLUE and is not written by
     * save.
     */
    private int defaultColor;

    public static class ColorMissingException extends Exception {
        public ColorMissingException(String message) {
            super(message);
        }
    }

    /**
     * The cast means comparing with anything but a Theme throws ClassCastException; the order is
     * the String order of name.
     */
    @Override
    public int compareTo(Object o){
        return compareByName((Theme)o);
    }

    public int compareByName(Theme other){
        return name.compareTo(other.name);
    }

    public static class ThemeKeyException extends Exception {
        public ThemeKeyException(String message){
            super(message);
        }
    }

    /**
     * Every key a theme can ever hold is created here, because putValue rejects keys that are not
     * in this list. C10 starts at -3, so it resolves to defaultColor.
     */
    public Theme(){
        defaultColor = Color.BLUE;
        name = "";
        entries = new ArrayList<Entry>();

        //set the default entries
        entries.add(new Entry("C1", Color.parseColor("#FFFAFAFA")));
        entries.add(new Entry("C2", Color.parseColor("#64B5F6")));
        entries.add(new Entry("C3", Color.parseColor("#2196f3")));
        entries.add(new Entry("C4", Color.WHITE));
        entries.add(new Entry("C5", Color.WHITE));
        entries.add(new Entry("C6", Color.WHITE));
        entries.add(new Entry("C7", Color.parseColor("#FFFF4081")));
        entries.add(new Entry("C8", Color.WHITE));
        entries.add(new Entry("C9", Color.WHITE));
        entries.add(new Entry("C10", -3));
        entries.add(new Entry("R2", 0));
        entries.add(new Entry("R3", 0));
        entries.add(new Entry("AT", "0-0"));
    }

    public String getAt(){
        // Returns null if AT holds a non-String, for example after a file stored another type
        // under AT.
        return getTypedValue("AT", String.class);
    }

    public void setAt(String newAt){
        try {
            // AT is seeded by the constructor and never removed, so this catch only logs.
            putValue("AT", newAt);
        }catch(ThemeKeyException e){
            AppLog.debug("Theme object", "failed to change value of key \"at\" to " + newAt);
        }
    }

    public void setDefaultColor(int color){
        defaultColor = color;
    }

    /**
     * Builds one Theme per file in the themes directory, taking the name up to the first dot:
     * "My%0Theme.csthm" gives "My%0Theme", which loadTheme turns into the name "My Theme". Files
     * that load as null are dropped, and a file naming an unknown key is logged and skipped.
     */
    public static List<Theme> loadAll(){
        List<File> files;
        List<Theme> toReturn = new ArrayList<Theme>();
        try {
            files = listThemeFiles();
            for (File f : files) {
                try {
                    Theme t = loadTheme(f.getName().split("\\.")[0]);
                    if (t != null) {
                        toReturn.add(t);
                    }
                }catch(ThemeKeyException e){
                    AppLog.debug("CalendarSnooze/themes", "theme file probably corrupt: " + f.getAbsolutePath());
                }
            }
        }catch(NullPointerException e){
            e.printStackTrace();
        }
        return toReturn;
    }


    public static List<File> listThemeFiles(){
        String root = Environment.getExternalStorageDirectory().getPath();
        File themeDir = new File (root, "CalendarSnooze/themes");
        File [] files = themeDir.listFiles();
        // Returns null, not an empty list, when listFiles fails, for example because the directory
        // does not exist.
        return files != null ? Arrays.asList(files) : null;
    }

    /**
     * Returns null if the file cannot be opened or read, or if its first line is not the expected
     * header. An unknown key throws ThemeKeyException. Any IOException from deserialize, including
     * a value whose type is not in valueClassNames, reaches the outer catch and discards the whole
     * theme, not just that entry.
     */
    public static Theme loadTheme(String name) throws ThemeKeyException{
        Theme toReturn = null;
        try {
            String root = Environment.getExternalStorageDirectory().getPath();
            File themeDir = new File(root, "CalendarSnooze/themes");

            FileInputStream fis = new FileInputStream(new File(themeDir, name.replace(" ", "%0") + ".csthm")); //spaces in the theme name are stored as %0 in the file name
            BufferedReader buff = new BufferedReader(new InputStreamReader(fis));
            String temp;

            // The header written by save must be the very first line; otherwise nothing is parsed
            // and null is returned.
            if ("Calendar Snooze theme save file".equals(buff.readLine())) {
                toReturn = new Theme();
                while ((temp = buff.readLine()) != null) {
                    // Only "$" lines carry entries, so the date, blank, warning and dash lines
                    // that save writes are skipped.
                    if (temp.startsWith("$")) {
                        // The Base64 alphabet has no ">", so for "$C2>" followed by data, element
                        // 0 is "$C2" and element 1 is the whole encoded value.
                        String[] entryArr = temp.split(">"); //element 0 is key, element 1 is value
                        String entryKey = entryArr[0];
                        try {
                            Serializable entryValue = deserialize(entryArr[1]);
                            // "$C2" becomes "C2"; putValue then throws for any key the constructor
                            // did not create.
                            entryKey = entryKey.replace("$", "");
                            toReturn.putValue(entryKey, entryValue);
                        } catch (ClassNotFoundException e) {
                            AppLog.debug("Theme object", "failed to resolve class for serialized key " + entryKey + ". Stacktrace:");
                            e.printStackTrace();
                            //skips the entry
                        }
                    }
                }
                // Turns "%0" back into spaces, so the name matches what save encoded.
                toReturn.setName(name.replace("%0", " "));
            }
            buff.close();
        }catch(IOException e){
            toReturn = null;
        }

        return toReturn;
    }

    private static boolean isStorageMounted(){
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * True when a theme file for the name loads, or when the trimmed name equals either built-in
     * theme label from the resources. The file is tried first.
     */
    public static boolean isThemeAvailable(Context c, String name){
        boolean available;
        try {
            available = loadTheme(name) != null || name.trim().equals(c.getString(R.string.defTheme)) || name.trim().equals(c.getString(R.string.darkThemeLabel));
        } catch (ThemeKeyException e) {
            available = false;
            e.printStackTrace();
        }
        return available;
    }

    /**
     * Returns false when storage is not mounted, or when the file is absent or was not removed. It
     * creates the themes directory if it is missing, as save does.
     */
    public Boolean deleteFile(){
        if(!isStorageMounted()) return false;
        boolean deleted = false;
        String root = Environment.getExternalStorageDirectory().getPath();
        File themeDir = new File(root, "CalendarSnooze/themes");
        if (!themeDir.exists()){
            boolean success = themeDir.mkdirs();
            AppLog.debug("Theme", "making directories finished with value: " + success);
        }

        String replacedName = this.name.replace(" ", "%0");

        File file = new File(themeDir.getAbsolutePath(), replacedName + ".csthm");
        if (file.exists()) {
            deleted = file.delete();
        }

        return deleted;
    }

    /**
     * Writes a five-line header, then one "$key>value" line per entry in constructor order,
     * replacing any file of the same name. Returns false if storage is not mounted or writing
     * fails.
     */
    public Boolean save(){
        if(!isStorageMounted()){
            return false;
        }

        String root = Environment.getExternalStorageDirectory().getPath();
        File themeDir = new File(root, "CalendarSnooze/themes");
        if(!themeDir.exists()){
            boolean success = themeDir.mkdirs();
            AppLog.debug("Theme", "making directories finished with value: " + success);
        }

        //spaces in the theme name are stored as %0 in the file name and turned back when loading
        String replacedName = this.name.replace(" ", "%0");

        File file = new File(themeDir.getAbsolutePath(), replacedName + ".csthm");
        boolean success;
        try{
            success = true;
            FileWriter fw = new FileWriter(file);
            PrintWriter pw = new PrintWriter(fw);
            Calendar cal = Calendar.getInstance();
            pw.println("Calendar Snooze theme save file");
            // Calendar.HOUR is the 12-hour field and minutes are not zero-padded, so 14:05 is
            // written as "2:5"; the loader ignores this line.
            pw.println("Generated " + cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1)+ "/" + cal.get(Calendar.DAY_OF_MONTH) + " " + cal.get(Calendar.HOUR) + ":" + cal.get(Calendar.MINUTE));
            pw.println("");
            pw.println("Please do not alter the content of this file");
            pw.println("--------------------------------------------------");
            for(Entry e : entries){
                pw.println("$" + e.key + ">" + serialize(e.value));
            }
            // PrintWriter does not throw on write errors, so checkError is where they show up; it
            // replaces the initial true.
            success = !pw.checkError();
            pw.close();
            fw.close();
        }catch(IOException e){
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Searches the list in order and replaces the value of the first entry whose key matches. It
     * never adds an entry, so an unknown key throws ThemeKeyException.
     */
    public void putValue(String key, Serializable value) throws ThemeKeyException{
        for(Entry e : entries){
            if(e.key.equals(key)){
                e.value = value;
                return;
            }
        }
        throw new ThemeKeyException("putRawKey: incorrect key id: \"" + key + "\"");
    }

    public void setColor(int id, int color) throws ThemeKeyException{
        // id 4 writes "C4"; ids outside 1 to 10, such as 0 or 11, throw because no such key
        // exists.
        putValue("C" + id, color);
    }

    public void setName(String name){
        this.name = name;
    }

    public Serializable getValue(String key){
        for(Entry e : entries){
            if(e.key.equals(key)){
                return e.value;
            }
        }
        return null;
    }

    public <T extends Serializable> T getTypedValue(String key, Class<T> type){
        Serializable raw = getValue(key);
        // isInstance is false for null, so a missing key and a value of another type both give
        // null, for example an Integer slot read as String.
        if(type.isInstance(raw)){
            return type.cast(raw);
        }else{
            return null;
        }
    }

    /**
     * Reads "C" + id as an Integer and expands sentinels by slot. Slots 1, 2, 3 and 7 take
     * defaultColor for -3. Slots 4, 5 and 6 become black or white against slots 2, 1 and 3 when
     * they hold -1. Slots 8, 9 and 10 copy slot 3 for -2 or slot 2 for -1. Any other value is
     * returned as the stored colour.
     */
    public int resolveColor(int id) throws ColorMissingException{
        Integer cValue;
        cValue = getTypedValue("C" + id, Integer.class);
        // Also thrown for ids that have no key, such as 0 or 11, and for a slot that was loaded
        // with a non-Integer value.
        if(cValue == null){
            throw new ColorMissingException("Segment doesn't have a color variable.");
        }
        int toReturn;
        switch (id){
            case 1:
                toReturn = resolveDefaultColor(cValue);
                break;
            case 2:
                toReturn = resolveDefaultColor(cValue);
                break;
            case 3:
                toReturn = resolveDefaultColor(cValue);
                break;
            case 4:
                toReturn = resolveContrastColor(cValue, 2);
                break;
            case 5:
                toReturn = resolveContrastColor(cValue, 1);
                break;
            case 6:
                toReturn = resolveContrastColor(cValue, 3);
                break;
            case 7:
                toReturn = resolveDefaultColor(cValue);
                break;
            case 8:
                toReturn = resolveSegmentColor(cValue);
                break;
            case 9:
                toReturn = resolveSegmentColor(cValue);
                break;
            case 10:
                toReturn = resolveSegmentColor(cValue);
                break;
            default:
                throw new ColorMissingException("Segment doesn't have a color variable.");
        }
        return toReturn;
    }

    private int resolveContrastColor(int cColor, int contrastWith) throws ColorMissingException{
        if(cColor == -1){
            // The recursion stops after one step, because slots 1, 2 and 3 resolve only through
            // resolveDefaultColor.
            int c = resolveColor(contrastWith);
            // Weighted brightness of the other colour; above 186 it counts as light and gets
            // black. Pure white scores 255 and gets black; pure blue scores 0.114 × 255 ≈ 29 and
            // gets white.
            if(((Color.red(c) * 0.299) + (Color.green(c) * 0.587) + (Color.blue(c) * 0.114)) > 186){
                cColor = Color.BLACK;
            }else{
                cColor = Color.WHITE;
            }
        }
        return cColor;
    }

    /**
     * -2 copies the resolved slot 3 and -1 the resolved slot 2, so a slot 2 holding -3 yields
     * defaultColor here too.
     */
    private int resolveSegmentColor(int cColor) throws ColorMissingException{
        if(cColor == -2){
            cColor = resolveColor(3);
        }else if(cColor == -1){
            cColor = resolveColor(2);
        }else{
            cColor = resolveDefaultColor(cColor);
        }
        return cColor;
    }

    /**
     * -3 means use defaultColor; any other value, including -1 and -2, passes through unchanged.
     */
    private int resolveDefaultColor(int cColor){
        if(cColor == -3){
            cColor = defaultColor;
        }
        return cColor;
    }

    /**
     * Decodes the Base64, then reads one object; resolveClass throws InvalidClassException, an
     * IOException, for any class descriptor not named in valueClassNames. java.lang.Number is
     * listed because the stream for a boxed number also carries its superclass descriptor, which
     * goes through resolveClass as well.
     */
    private static Serializable deserialize(String s) throws IOException, ClassNotFoundException{
        byte[] data = Base64.getDecoder().decode(s);
        ObjectInputStream ois = new ObjectInputStream(
                new ByteArrayInputStream(data)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!valueClassNames.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "unsupported theme value type");
                }
                return super.resolveClass(desc);
            }
        };
        Object o = ois.readObject();
        ois.close();
        return (Serializable)o;
    }

    /**
     * The inverse of deserialize: one object is Java-serialized and Base64-encoded, giving a
     * single line with no ">" for save.
     */
    private static String serialize(Object o) throws IOException{
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream outputStream = new ObjectOutputStream(
                baos);
        outputStream.writeObject(o);
        outputStream.close();
        return Base64.getEncoder().encodeToString(baos.toByteArray());
    }
}

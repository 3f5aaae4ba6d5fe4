/*
 * Stores presets in one SQLite table, one row per name with five integer band columns, and reads
 * them back into EqPreset objects. Update and delete find a row by its name, since the name is the
 * only key. The database opens on the first read or write call.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's equalizer presets. A name is used once: inserting or renaming to a name in use
 * throws SQLiteConstraintException, whose message starts with "UNIQUE".
 */
public class PresetDatabase extends SQLiteOpenHelper {
    private static final String TABLE = "presets";
    private static final String[] BANDS = { "band1", "band2", "band3", "band4", "band5" };

    public PresetDatabase(Context context) {
        // Version 1 with an empty onUpgrade: the table is made only when the database file is
        // first created.
        super(context, "presets.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (name TEXT UNIQUE NOT NULL, band1 INTEGER, band2 INTEGER,"
                + " band3 INTEGER, band4 INTEGER, band5 INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<EqPreset> getPresets() {
        List<EqPreset> presets = new ArrayList<>();
        // Passing no selection returns every row. Ordering by rowid gives a stable order, and a
        // rename keeps its place because update leaves the rowid alone.
        Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, "rowid");
        while (cursor.moveToNext()) {
            EqPreset preset = new EqPreset();
            // Columns are looked up by name, so their order in the table does not matter.
            preset.setName(cursor.getString(cursor.getColumnIndex("name")));
            preset.setBand1(cursor.getInt(cursor.getColumnIndex(BANDS[0])));
            preset.setBand2(cursor.getInt(cursor.getColumnIndex(BANDS[1])));
            preset.setBand3(cursor.getInt(cursor.getColumnIndex(BANDS[2])));
            preset.setBand4(cursor.getInt(cursor.getColumnIndex(BANDS[3])));
            preset.setBand5(cursor.getInt(cursor.getColumnIndex(BANDS[4])));
            presets.add(preset);
        }
        cursor.close();
        return presets;
    }

    public void insertPreset(EqPreset preset) {
        // A duplicate name throws instead of returning -1, so the caller learns of it.
        getWritableDatabase().insertOrThrow(TABLE, null, values(preset, preset.getName()));
    }

    /** Writes the name and the preset's levels to the row named preset.getName(). */
    public void updatePreset(EqPreset preset, String name) {
        // To rename, pass the preset under its old name together with the new name; to keep the
        // name, pass preset.getName(). A name that matches no row changes nothing and throws
        // nothing.
        getWritableDatabase().update(TABLE, values(preset, name), "name = ?", new String[] { preset.getName() });
    }

    public void deletePreset(EqPreset preset) {
        // Names are unique, so this removes at most one row, and an unknown name removes none.
        getWritableDatabase().delete(TABLE, "name = ?", new String[] { preset.getName() });
    }

    /**
     * name is kept apart from the preset's own name so that the same values can carry a new name
     * for a rename.
     */
    private static ContentValues values(EqPreset preset, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put(BANDS[0], preset.getBand1());
        values.put(BANDS[1], preset.getBand2());
        values.put(BANDS[2], preset.getBand3());
        values.put(BANDS[3], preset.getBand4());
        values.put(BANDS[4], preset.getBand5());
        return values;
    }
}

/*
 * Room database holding the FiscalizationRecord table at schema version 2, with Date fields stored
 * through DateConverter; the DAO accessor below is how the rest of the app reaches the table.
 */
package br.com.zenmelio.emlurb.fiscalizacao.db;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import br.com.zenmelio.emlurb.fiscalizacao.model.FiscalizationRecord;

/**
 * Local store of the fiscalization records that wait to be sent.
 */
@Database(entities = {FiscalizationRecord.class}, version = 2, exportSchema = false)
@TypeConverters({DateConverter.class})
public abstract class AppDatabase extends RoomDatabase {

    /**
     * Version 2 added the record's photo.
     */
    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // When this migration is applied, rows kept under version 1 stay in place and get a
            // null photoPath, because the new column has no default.
            database.execSQL("ALTER TABLE FiscalizationRecord ADD COLUMN photoPath TEXT");
        }
    };

    public abstract FiscalizationRecordDao fiscalizationRecordDao();
}

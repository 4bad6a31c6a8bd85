/*
 * Room DAO for pending FiscalizationRecord rows: it reads every row in one list, inserts one row,
 * and deletes the row whose primary key id matches the given record.
 */
package br.com.zenmelio.emlurb.fiscalizacao.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import br.com.zenmelio.emlurb.fiscalizacao.model.FiscalizationRecord;

@Dao
public interface FiscalizationRecordDao {

    @Query("SELECT * FROM FiscalizationRecord")
    List<FiscalizationRecord> getAll();

    @Insert
    void insert(FiscalizationRecord record);

    @Delete
    void delete(FiscalizationRecord record);
}

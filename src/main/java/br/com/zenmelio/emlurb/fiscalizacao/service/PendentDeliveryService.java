package br.com.zenmelio.emlurb.fiscalizacao.service;

import android.content.Context;

import androidx.room.Room;

import br.com.zenmelio.emlurb.fiscalizacao.db.AppDatabase;
import br.com.zenmelio.emlurb.fiscalizacao.model.FiscalizationRecord;
import br.com.zenmelio.emlurb.fiscalizacao.util.HttpStatusCode;
import br.com.zenmelio.emlurb.fiscalizacao.util.LogWrapper;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds fiscalization records in the local Room database until the server answers for them, and
 * resends them in the background.
 */
public class PendentDeliveryService {

    private static final String TAG = PendentDeliveryService.class.getCanonicalName();

    /**
     * Set inside the synchronized sync method and cleared when the last record of the sync is
     * answered, so only one sync runs at a time and no record is sent twice.
     */
    private static volatile boolean isSynchronizing = false;

    /**
     * Returns at once, and the database read and sending run on a new thread. A call made while a
     * sync is running, or still awaits answers, is dropped, not queued.
     */
    public static synchronized void sync(final Context context) {
        if (isSynchronizing) {
            LogWrapper.i(TAG, "It is already synchronizing.");
            return;
        }

        isSynchronizing = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sendPendentRequests(context);
                } catch (Exception ex) {
                    LogWrapper.e(TAG, "Error while sending background requests: " + ex.getMessage());
                    // Cleared here so that an exception in sendPendentRequests does not block
                    // every later sync.
                    isSynchronizing = false;
                }
            }
        }).start();
    }

    /**
     * Only stores the record, and it is sent on the next sync. The insert runs on a new thread
     * because Room rejects main-thread access unless allowMainThreadQueries is set.
     */
    public static void queueRequest(final Context context, final FiscalizationRecord record) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                AppDatabase db = Room.databaseBuilder(context, AppDatabase.class, "emlurb-db")
                        .addMigrations(AppDatabase.MIGRATION_1_2)
                        .build();
                db.fiscalizationRecordDao().insert(record);
                db.close();
                LogWrapper.i(TAG, "New record was inserted. Ticket: " + record.getTag());
            }
        }).start();
    }

    /**
     * Runs on the caller's thread, which is why this builder allows main-thread queries. The count
     * comes from loading every stored record.
     */
    public static int getPendentRequestCount(Context context) {
        AppDatabase db = Room.databaseBuilder(context, AppDatabase.class, "emlurb-db")
                .addMigrations(AppDatabase.MIGRATION_1_2)
                .allowMainThreadQueries()
                .build();
        List<FiscalizationRecord> records = db.fiscalizationRecordDao().getAll();
        db.close();
        return records.size();
    }

    /**
     * Sends one request per stored record. Each record is deleted only from its own response
     * callback.
     */
    private static void sendPendentRequests(Context context) {
        final IEmlurbService emlurbService = ServiceFactory.getEmlurbService(context);
        final AppDatabase db = Room.databaseBuilder(context, AppDatabase.class, "emlurb-db")
                .addMigrations(AppDatabase.MIGRATION_1_2)
                .build();
        final List<FiscalizationRecord> records = db.fiscalizationRecordDao().getAll();
        // One for each record, and one for this loop, so that a sync with no record ends too.
        final AtomicInteger unfinished = new AtomicInteger(records.size() + 1);

        LogWrapper.i(TAG, "Pending requests: " + records.size());
        for(final FiscalizationRecord record: records) {
            emlurbService.registerFiscalization(record, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    deleteRecord(db, record, unfinished);
                    LogWrapper.i(TAG, "Delivery sent. Ticket: " + record.getTag());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // With no response at all, the record stays stored and a later sync sends it
                    // again.
                    if (error.networkResponse == null) {
                        LogWrapper.w(TAG, "No network response.");
                    } else if (error.networkResponse.statusCode == HttpStatusCode.HTTP_STATUS_CODE_UNAUTHORIZED) {
                        LogWrapper.w(TAG, "Unauthorized access.");
                    }
                    else if (error.networkResponse != null && error.networkResponse.data != null) {
                        deleteRecord(db, record, unfinished);
                        LogWrapper.w(TAG, "Error occurred. Ticket: " + record.getTag());

                        if (error.networkResponse.data != null) {
                            try {
                                // ISO-8859-1 maps every byte to one character, so any body can be
                                // logged.
                                String body = new String(error.networkResponse.data,"ISO-8859-1");
                                LogWrapper.w(TAG, "Error: " + body);
                            } catch (UnsupportedEncodingException e1) {
                                LogWrapper.e(TAG, "Unable to get response's body message.");
                            }
                        }
                        return;
                    }
                    recordFinished(db, unfinished);
                }
            });
        }
        recordFinished(db, unfinished);
    }

    /**
     * Called once for each record, after its delete if it has one, and once by the sending loop.
     * The last call closes the database and ends the sync.
     */
    private static void recordFinished(AppDatabase db, AtomicInteger unfinished) {
        if (unfinished.decrementAndGet() == 0) {
            db.close();
            isSynchronizing = false;
            LogWrapper.i(TAG, "Sync has finished.");
        }
    }

    /**
     * Deletes on its own thread because Volley delivers callbacks on the main thread by default,
     * where Room refuses queries.
     */
    private static void deleteRecord(final AppDatabase db, final FiscalizationRecord record, final AtomicInteger unfinished) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                db.fiscalizationRecordDao().delete(record);
                recordFinished(db, unfinished);
            }
        }).start();
    }
}

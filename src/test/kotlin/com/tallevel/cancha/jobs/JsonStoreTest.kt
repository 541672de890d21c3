/*
 * Tests PendingJsonStore on a plain JVM. Each test builds a store over a new TaskExecutor, queues
 * saves and updates stamped with a long, and calls drain so the queued work has run. It then reads
 * getJson on the test thread. The cases cover which thread runs the work, replace versus in-place
 * changes, dropping of older-stamped writes, and an update while nothing is kept yet.
 */
package com.tallevel.cancha.jobs

import app.queue.PendingJsonStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import tasks.TaskExecutor
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The JSON write queue (app.queue.PendingJsonStore with the tasks package): saves, updates and flushes run on the executor. */
class JsonStoreTest {

    /** Waits until every task queued so far on the store's single-thread executor has run. */
    private fun drain(store: PendingJsonStore) {
        // The latch task is queued behind every earlier task, so its countdown shows that they
        // have finished. The five second limit turns a stuck executor into a failed assertion
        // instead of a hang.
        val done = CountDownLatch(1)
        store.executor.execute { done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS))
    }

    @Test
    fun savesUpdatesAndFlushesRunInOrderOnTheExecutor() {
        val store = PendingJsonStore(TaskExecutor())
        val caller = Thread.currentThread()
        var ranOn: Thread? = null
        store.executor.execute { ranOn = Thread.currentThread() }

        // The expected result {"goles":4} shows that the update's key set names keys taken out of
        // the kept object: equipo goes, and goles becomes 4.
        store.enqueueSave(JSONObject().put("equipo", "Tigres").put("goles", 3), hashSetOf(), 1L)
        store.enqueueUpdate(JSONObject().put("goles", 4), hashSetOf("equipo"), 2L)
        store.flush()
        drain(store)

        assertTrue(ranOn != null && ranOn != caller)
        assertEquals("{\"goles\":4}", store.getJson().toString())
    }

    @Test
    fun saveKeepsANewObjectAndUpdateChangesTheKeptOneInPlace() {
        val store = PendingJsonStore(TaskExecutor())
        store.enqueueSave(JSONObject().put("a", 1), null, 1L)
        drain(store)
        val saved = store.getJson()

        store.enqueueSave(JSONObject().put("b", 2), null, 2L)
        drain(store)
        // The !== compares identity, not contents, and the next line requires the first saved
        // object to be left as it was, without b.
        assertTrue("a save hands a new object to setJson", saved !== store.getJson())
        assertFalse(saved.has("b"))

        val kept = store.getJson()
        store.enqueueUpdate(JSONObject().put("c", 3), hashSetOf("a"), 3L)
        drain(store)
        assertTrue("an update changes the kept object itself", kept === store.getJson())
        assertEquals("{\"b\":2,\"c\":3}", kept.toString())
    }

    @Test
    fun staleWritesAreDropped() {
        val store = PendingJsonStore(TaskExecutor())
        store.enqueueSave(JSONObject().put("marcador", "2-1"), null, 10L)
        // Stamps 5 and 6 arrive after higher ones and are dropped. The update stamped 7 still
        // lands after the save stamped 10, as the asserted minute 90 shows.
        store.enqueueSave(JSONObject().put("marcador", "0-0"), null, 5L)
        store.enqueueUpdate(JSONObject().put("minuto", 90), null, 7L)
        store.enqueueUpdate(JSONObject().put("minuto", 45), null, 6L)
        drain(store)
        assertEquals("2-1", store.getJson().getString("marcador"))
        assertEquals(90, store.getJson().getInt("minuto"))
    }

    @Test
    fun updateOnAnEmptyStoreStartsItsJson() {
        val store = PendingJsonStore(TaskExecutor())
        assertNull(store.getJson())
        store.enqueueUpdate(JSONObject().put("x", true), null, 1L)
        drain(store)
        assertEquals("{\"x\":true}", store.getJson().toString())
    }
}

package com.pelnotec.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.pelnotec.android.PelnoTec;
import com.pelnotec.android.PelnoTecObject;
import com.pelnotec.android.PelnoTecQuery;
import com.pelnotec.android.PelnoTecStatus;
import com.pelnotec.android.SSOManager;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with the SDK: keys, an account, two objects of its own class, and a query.
 * Robolectric only hosts it, giving the application context and the main looper on which the
 * SDK's callbacks arrive. Run it as the README says, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesExample {

    /** The app's own cloud object: its table is "Note". */
    public static class Note extends PelnoTecObject {
        String text;
        int priority;

        Note(String text, int priority) {
            this.text = text;
            this.priority = priority;
        }
    }

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        PelnoTec.setApplicationKeys(app, "example-app-key", "example-env-key");

        String user = "reader" + System.currentTimeMillis() + "@example.org";
        waitFor(done -> SSOManager.registerUser(user, "secret", status -> {
            print("registerUser " + user, status);
            done.set(true);
        }));
        waitFor(done -> SSOManager.logIn(user, "secret", status -> {
            print("logIn, user object id " + SSOManager.getUserObjectId(), status);
            done.set(true);
        }));

        for (Note note : new Note[] {new Note("buy milk", 1), new Note("call home", 3)}) {
            waitFor(done -> note.create(status -> {
                print("create \"" + note.text + "\", objectId " + note.getId(), status);
                done.set(true);
            }));
        }

        PelnoTecQuery important = PelnoTecQuery.whereValueForFieldIsGreaterThan("priority", 2);
        waitFor(done -> PelnoTecObject.fetchAll(Note.class, important, (objects, status) -> {
            print("fetchAll priority > 2", status);
            for (PelnoTecObject o : objects == null ? new PelnoTecObject[0] : objects) {
                Note note = (Note) o;
                System.out.println("  " + note.getId() + ": " + note.text + " (priority " + note.priority + ")");
            }
            done.set(true);
        }));
    }

    static void print(String what, PelnoTecStatus status) {
        System.out.println(what + " -> " + status.getCode() + " " + status.getMessage());
    }

    interface Call {
        void start(AtomicBoolean done);
    }

    /** Starts the call and runs the main looper until its callback says it is done. */
    static void waitFor(Call call) {
        AtomicBoolean done = new AtomicBoolean();
        call.start(done);
        long end = System.currentTimeMillis() + 10000;
        while (!done.get() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        if (!done.get()) {
            throw new IllegalStateException("No answer: is the backend stand-in running?");
        }
    }
}

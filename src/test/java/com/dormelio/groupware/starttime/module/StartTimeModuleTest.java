package com.dormelio.groupware.starttime.module;

import static com.dormelio.groupware.LiveSession.await;

import com.dormelio.groupware.LiveSession;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Test;

/**
 * Members with the StartTime module join a session on the stand-in server, which tells each the
 * start of the session; the module's status box label counts to it or from it. Runs under Xvfb.
 */
public class StartTimeModuleTest
{
    private LiveSession session;
    private final JFrame frame = new JFrame();

    @After
    public void tearDown()
    {
        if (session != null) {
            session.end();
        }
        frame.dispose();
    }

    /** A member with the module joins; returns its status box label's bean. */
    private StartTimeBean join(String name) throws Exception
    {
        LiveSession.Member m = new LiveSession.Member();
        StartTimeModule module = new StartTimeModule();
        module.configure(m, frame);
        module.install(new LiveSession.App().app);
        session.join(m, name);
        return (StartTimeBean) module.getComponent();
    }

    @Test
    public void statusShowsBeginsInBeforeTheStartAndInSessionForAfterIt() throws Exception
    {
        session = new LiveSession(null);
        // half a minute to spare, so the whole minutes shown are sure
        session.server.setStartTime(System.currentTimeMillis() + 2 * 3600000L + 30000);
        StartTimeBean early = join("Alice");
        await(() -> "Class begins in 2 hours".equals(early.label.getText()));

        session.server.setStartTime(System.currentTimeMillis() - 65 * 60000L - 30000);
        StartTimeBean late = join("Bob");
        await(() -> "In session for 1 hour 5 minutes".equals(late.label.getText()));
    }

    @Test
    public void statusTurnsToInSessionAsTheStartPasses() throws Exception
    {
        session = new LiveSession(null);
        session.server.setStartTime(System.currentTimeMillis() + 5000);
        StartTimeBean bean = join("Alice");
        await(() -> "Class begins in less than a minute".equals(bean.label.getText()));
        await(() -> "In session for less than a minute".equals(bean.label.getText()));
    }
}

/*
 * Runs the Quiz module for Alice and Bob, each a Window with a module, member and frame. join
 * configures and installs the module, puts its QuizBean in the frame, joins the session and waits
 * for the bean's quiz channel to be up. Tests drive the bean's library, designer and view panels
 * on the event thread through on(), locate controls with find and the text-typing helper, and
 * close the modal dialogs through answer. The last test works only on the Quiz, Question and
 * Response objects, with no session.
 */
package com.dormelio.groupware.quiz.module;

import static com.dormelio.groupware.LiveSession.answer;
import static com.dormelio.groupware.LiveSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LiveSession;
import com.dormelio.groupware.quiz.Answer;
import com.dormelio.groupware.quiz.Question;
import com.dormelio.groupware.quiz.Quiz;
import com.dormelio.groupware.quiz.Response;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Alice (the chair, first to join) and Bob work the Quiz module in a session on the stand-in
 * server, whose quiz responder keeps the library and runs the quiz: designing, the library and
 * its files, handing out, answering, handing in and reviewing, and the library's locks. Runs
 * under Xvfb.
 */
public class QuizModuleTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test method, so each test gets its own session from the
     * constructor.
     */
    private final LiveSession session;
    private final Window alice = new Window();
    /**
     * Both windows exist in every test; the frames are shown only on join, but tearDown disposes
     * both.
     */
    private final Window bob = new Window();

    /** A main window holding the module's bean. */
    static class Window
    {
        final QuizModule module = new QuizModule();
        final LiveSession.Member member = new LiveSession.Member();
        final JFrame frame = new JFrame();
        /**
         * Set by join; it stays null for a window that never joins.
         */
        QuizBean bean;

        void join(LiveSession session, String name) throws Exception
        {
            module.configure(member, frame);
            module.install(new LiveSession.App().app);
            bean = (QuizBean) module.getComponent();
            // Added and sized on the event thread and made visible, so that the panels are laid
            // out and their isShowing checks can turn true.
            SwingUtilities.invokeAndWait(() -> {
                frame.add(bean);
                frame.setSize(700, 500);
                frame.setVisible(true);
            });
            session.join(member, name);
            // what the responder sends before the quiz channel is up misses this member
            await(() -> bean.getChannel() != null && bean.getChannel().isUp());
        }

        JTable library()
        {
            return bean.libraryPanel.library;
        }

        /** Selects the library row of the first quiz that passes the test. */
        void select(Callable<Boolean> wait, java.util.function.Predicate<Quiz> which) throws Exception
        {
            // First waits for the caller's condition; column 0 of each row holds the Quiz itself,
            // and with no match the selection is left unchanged.
            await(wait);
            on(() -> {
                for (int i = 0; i < library().getRowCount(); i++) {
                    if (which.test((Quiz) library().getValueAt(i, 0))) {
                        library().setRowSelectionInterval(i, i);
                        return;
                    }
                }
            });
        }

        QuizPanel quizPane()
        {
            // The first visible QuizPanel in the view panel; get(0) throws if none is shown yet.
            return find(bean.viewPanel, QuizPanel.class).get(0);
        }
    }

    public QuizModuleTest() throws Exception
    {
        session = new LiveSession(null);
    }

    @After
    public void tearDown()
    {
        session.end();
        alice.frame.dispose();
        bob.frame.dispose();
    }

    private static void on(Runnable r) throws Exception
    {
        // Blocks the test thread until r has run on the event thread, so later asserts see its
        // effects.
        SwingUtilities.invokeAndWait(r);
    }

    /** The components of a type in a container, in the order of their grid rows. */
    static <T extends Component> List<T> find(Container c, Class<T> type)
    {
        List<T> found = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            // Only visible components of the type are collected, but invisible containers are
            // still searched.
            if (type.isInstance(child) && child.isVisible()) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        if (c.getLayout() instanceof GridBagLayout) {
            GridBagLayout grid = (GridBagLayout) c.getLayout();
            // The list, with results from nested containers, is sorted by the gridy this grid
            // gives each component. For a component the grid does not hold, GridBagLayout returns
            // its default constraints (RELATIVE, -1), and the stable sort keeps ties in tree
            // order.
            found.sort(Comparator.comparingInt(x -> grid.getConstraints(x).gridy));
        }
        return found;
    }

    /** Types the text into the editable text of the given line of the shown question. */
    private static void type(QuizPanel pane, int line, String text) throws Exception
    {
        on(() -> {
            List<JEditorPane> texts = find(pane.view, JEditorPane.class);
            texts.removeIf(t -> !t.isEditable());
            texts.get(line).setText(text);
        });
    }

    /** A quiz of one multiple-choice and one short-answer question, in Alice's library. */
    private Quiz sampleInLibrary() throws Exception
    {
        Quiz q = new Quiz();
        q.setText("Week 1");
        Question mc = new Question("2+2?");
        q.add(mc);
        mc.addAnswer(new Answer("3"));
        mc.addAnswer(new Answer("4"));
        // Index 1 makes the choice "4" correct; the short answer's correct text is "Paris".
        mc.setCorrectResponse(new Response((short) 1));
        Question sa = new Question("Capital of France?");
        q.add(sa);
        sa.addAnswer(new Answer());
        sa.setCorrectResponse(new Response("Paris"));
        // update sends the quiz to the library, which lists it as the only row.
        on(() -> alice.bean.update(q));
        await(() -> alice.library().getRowCount() == 1);
        return q;
    }

    @Test
    public void aliceDesignsAQuizKeepsItInTheLibraryAndInAFile() throws Exception
    {
        alice.join(session, "Alice");
        await(() -> alice.bean.libraryPanel.isShowing());
        QuizDesigner d = alice.bean.designPanel;
        // One event-thread task: a new quiz, its title, and a first question with two choices.
        on(() -> {
            alice.bean.libraryPanel.newBtn.doClick();
            d.title.setText("Week 1");
            d.newQuestionBtn.doClick();
            d.newChoiceBtn.doClick();
            d.newChoiceBtn.doClick();
        });
        type(d.editor, 2, "4");
        // The second checkbox marks choice 1 as correct.
        on(() -> find(d.editor.view, JCheckBox.class).get(1).doClick());
        on(() -> {
            d.newQuestionBtn.doClick();
            d.newShortBtn.doClick();
        });
        type(d.editor, 1, "Paris");
        on(() -> {
            d.newQuestionBtn.doClick();
            // The third, empty question moves up to index 1, pushing the short answer to index 2.
            d.upQuestionBtn.doClick();
        });
        Quiz q = d.getQuiz();
        assertEquals(3, q.getQuestionCount());
        assertTrue(q.getQuestion((short) 2).isShortAnswer());
        on(() -> {
            d.downQuestionBtn.doClick();
            // Down moves the empty question back to the end, where it is deleted, leaving the two
            // questions checked next.
            d.delQuestionBtn.doClick();
        });
        assertEquals(2, q.getQuestionCount());
        assertEquals("4", q.getQuestion((short) 0).getAnswer((short) 1).getText());
        assertEquals(new Response((short) 1), q.getQuestion((short) 0).getCorrectResponse());
        assertEquals(new Response("Paris"), q.getQuestion((short) 1).getCorrectResponse());

        // done: the library's quiz comes back from the server with its id
        on(() -> d.doneBtn.doClick());
        alice.select(() -> alice.library().getRowCount() == 1, x -> true);
        Quiz kept = (Quiz) alice.library().getValueAt(0, 0);
        // The library holds the server's copy, not the designer's object, with an id above zero.
        assertTrue(kept.getID() > 0 && kept != q);

        // saved to a file and opened back: a second copy
        File file = tmp.newFile("week1.vcq");
        ArrayList<Object> all = new ArrayList<Object>();
        all.add(kept);
        alice.bean.libraryPanel.save(all, file);
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("<correct>Paris</correct>"));
        // Loading the file adds a second copy instead of replacing the first.
        on(() -> alice.bean.libraryPanel.load(file));
        await(() -> alice.library().getRowCount() == 2);

        // edited (the server lends it) and deleted
        on(() -> alice.bean.libraryPanel.editBtn.doClick());
        await(() -> d.isShowing() && d.getQuiz() != null);
        on(() -> {
            d.title.setText("Week 2");
            d.doneBtn.doClick();
        });
        // Waits until the renamed quiz is listed as row 1, then selects the copy still titled Week
        // 1 for deletion.
        alice.select(() -> alice.library().getRowCount() == 2 && alice.library().getValueAt(1, 0).toString().equals("Week 2"), x -> x.getText().equals("Week 1"));
        on(() -> alice.bean.libraryPanel.delBtn.doClick());
        await(() -> alice.library().getRowCount() == 1 && alice.library().getValueAt(0, 0).toString().equals("Week 2"));
    }

    @Test
    public void aliceGivesAQuizBobAnswersAndTheyReviewIt() throws Exception
    {
        alice.join(session, "Alice");
        bob.join(session, "Bob");
        await(() -> alice.bean.libraryPanel.isShowing());
        Quiz given = sampleInLibrary();
        alice.select(() -> true, x -> true);
        on(() -> alice.bean.libraryPanel.viewBtn.doClick());

        // a time limit of 5 minutes, then hand out and start
        SwingUtilities.invokeLater(() -> alice.bean.viewPanel.timeBtn_actionPerformed(null));
        LiveSession.type("5");
        on(() -> alice.bean.viewPanel.startBtn_actionPerformed(null));
        // The progress bar text is minutes:seconds; accepting 4 or 5 minutes allows for time
        // passed before the check.
        await(() -> bob.bean.isTesting() && find(bob.bean.viewPanel, JProgressBar.class).stream()
            .anyMatch(b -> b.getString() != null && b.getString().matches("[45]:\\d\\d")));

        // Bob answers, going through the questions
        QuizPanel bp = bob.quizPane();
        // Bob picks the second choice, "4", which is correct.
        on(() -> find(bp.view, JCheckBox.class).get(1).doClick());
        on(() -> bp.lastBtn.doClick());
        type(bp, 0, "Paris");
        on(() -> {
            bp.prevBtn.doClick();
            bp.nextBtn.doClick();
            bp.firstBtn.doClick();
        });
        // After moving through the questions, the first one keeps his choice.
        assertTrue(find(bp.view, JCheckBox.class).get(1).isSelected());
        SwingUtilities.invokeLater(() -> bob.bean.viewPanel.handInBtn_actionPerformed(null));
        // Yes in the confirmation hands the answers in; Alice's view then counts one complete.
        assertEquals("Hand in your answers?", answer(JOptionPane.YES_OPTION));
        Quiz seen = alice.bean.viewPanel.getQuiz();
        await(() -> seen.getCompleteCount() == 1);

        // stopped, reviewed: Bob sees his marks
        on(() -> alice.bean.viewPanel.stopBtn_actionPerformed(null));
        await(() -> bob.bean.viewPanel.getState() == 4 && alice.bean.viewPanel.getState() == 4);
        on(() -> alice.bean.viewPanel.reviewBtn_actionPerformed(null));
        await(() -> bob.bean.viewPanel.getState() == 5);
        // Both answers were right, so Bob sees two correct.
        assertEquals(2, bob.bean.viewPanel.getQuiz().getCorrectCount());

        // closed; the given quiz's statistics by a double click in the library
        on(() -> alice.bean.viewPanel.doneBtn_actionPerformed(null));
        // Closing adds the given quiz as a second library row.
        await(() -> !bob.bean.isTesting() && alice.library().getRowCount() == 2);
        JTable lib = alice.library();
        // The given copy is the row with a date given, which can be either row.
        int row = ((Quiz) lib.getValueAt(0, 0)).hasDateGiven() ? 0 : 1;
        Rectangle r = lib.getCellRect(row, 0, true);
        // A synthetic double click 5 pixels inside the cell, sent with invokeLater because it
        // opens a modal statistics dialog.
        SwingUtilities.invokeLater(() -> lib.dispatchEvent(new MouseEvent(lib, MouseEvent.MOUSE_CLICKED,
            System.currentTimeMillis(), 0, r.x + 5, r.y + 5, 2, false)));
        assertEquals("Handed in: 1 of 1\n1. 2+2?: 1 of 1 correct\n2. Capital of France?: 1 of 1 correct",
            answer(JOptionPane.OK_OPTION));
    }

    @Test
    public void aQuizBeingEditedIsRefusedToTheOtherChair() throws Exception
    {
        alice.join(session, "Alice");
        bob.join(session, "Bob");
        await(() -> alice.bean.libraryPanel.isShowing());
        sampleInLibrary();
        // Adds Bob's address to the chair set held by Alice's member, so that Bob can also try to
        // edit.
        ChairProtocol.getChair(alice.member).add(bob.member.getClientList().getMyAddress());
        bob.select(() -> bob.library().getRowCount() == 1, x -> true);
        alice.select(() -> true, x -> true);

        on(() -> alice.bean.libraryPanel.editBtn.doClick());
        await(() -> alice.bean.designPanel.isShowing());
        // Bob's edit of the quiz Alice holds is refused with her name in the message.
        on(() -> bob.bean.libraryPanel.editBtn.doClick());
        assertEquals("This quiz is being edited by Alice.", answer(JOptionPane.OK_OPTION));

        // released when Alice closes the designer: then Bob has it
        on(() -> alice.bean.designPanel.cancelBtn.doClick());
        // The release has nothing to await, so the test pauses before Bob tries again.
        Thread.sleep(500);
        on(() -> bob.bean.libraryPanel.editBtn.doClick());
        await(() -> bob.bean.designPanel.isShowing());
    }

    @Test
    public void anEmptyQuizAndAFileThatIsNoQuizAreRefused() throws Exception
    {
        alice.join(session, "Alice");
        await(() -> alice.bean.libraryPanel.isShowing());
        on(() -> alice.bean.libraryPanel.newBtn.doClick());
        // invokeLater, since the refusal is shown in a modal dialog.
        SwingUtilities.invokeLater(() -> alice.bean.designPanel.doneBtn.doClick());
        assertEquals("The quiz has no questions.", answer(JOptionPane.OK_OPTION));

        File notes = tmp.newFile("notes.vcq");
        Files.write(notes.toPath(), "my notes".getBytes("UTF-8"));
        SwingUtilities.invokeLater(() -> alice.bean.libraryPanel.load(notes));
        // The message starts with the file's path; what follows it is not checked.
        assertTrue(answer(JOptionPane.OK_OPTION).startsWith("The quizzes could not be read from " + notes));
    }

    @Test
    public void theCorrectChoiceFollowsItsAnswerAndAnUnmatchedShortAnswerIsUnmarked()
    {
        Quiz q = new Quiz();
        Question mc = new Question("2+2?");
        q.add(mc);
        for (String s : new String[] { "3", "4", "5" }) {
            mc.addAnswer(new Answer(s));
        }
        mc.setCorrectResponse(new Response((short) 1));
        // Choices 3, 4, 5 with index 1 ("4") correct; moving choice 0 to the end gives 4, 5, 3, so
        // the correct index follows "4" to 0.
        mc.moveAnswer((short) 0, (short) 2);
        assertEquals(new Response((short) 0), mc.getCorrectResponse());
        // Removing index 2 ("3") leaves "4" at index 0, still correct.
        mc.removeAnswer(mc.getAnswer((short) 2));
        assertEquals(new Response((short) 0), mc.getCorrectResponse());
        // Removing "4" itself leaves no correct response.
        mc.removeAnswer(mc.getAnswer((short) 0));
        assertEquals(null, mc.getCorrectResponse());
        mc.setCorrectResponse(new Response((short) 0));

        Question sa = new Question("Capital?");
        q.add(sa);
        sa.addAnswer(new Answer());
        sa.setCorrectResponse(new Response("Paris"));
        q.setMyName("Bob");
        sa.getAnswer((short) 0).setText("paris");
        // "paris" does not match "Paris", so the short answer is counted as unmarked, not correct;
        // the match is case-sensitive.
        assertEquals(1, q.getUnmarkedCount());
        assertEquals(1, q.getIncorrectCount());
        sa.getAnswer((short) 0).setText("Paris");
        // With the exact text it is marked correct and nothing stays unmarked.
        assertEquals(1, q.getCorrectCount());
        assertEquals(0, q.getUnmarkedCount());
    }
}

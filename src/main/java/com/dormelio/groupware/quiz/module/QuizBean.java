/*
 * Hosts a Swing panel that flips between three cards (library, designer, viewer) and runs the quiz
 * workflow of creating, editing, handing out, taking, handing in and reviewing quizzes. Actions
 * from the panels arrive through the QuizManager methods; when a client channel is up they are
 * encoded as QuizMessages and sent to the server, otherwise library changes are made directly on
 * the local QuizLib. Incoming channel data, connection changes and chair changes are each wrapped
 * in a Runnable and queued onto the Swing thread, where handlers update the library, the editing
 * and viewing quizzes and the testing and locked flags. setClient must be called before any server
 * path can run, since those paths check super.client; the testing, locked and quizCount values are
 * published as property change events.
 */
package com.dormelio.groupware.quiz.module;

import com.dormelio.compatibility.CFileChooser;
import com.dormelio.compatibility.Utils;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.quiz.Quiz;
import com.dormelio.groupware.quiz.QuizException;
import com.dormelio.groupware.quiz.QuizLib;
import com.dormelio.groupware.quiz.QuizLibEvent;
import com.dormelio.groupware.quiz.QuizLibListener;
import com.dormelio.groupware.quiz.QuizMessage;
import com.dormelio.groupware.quiz.QuizProtocol;
import com.dormelio.groupware.quiz.Responses;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import java.util.ArrayList;

import java.awt.CardLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class QuizBean
   extends ApplicationBean
   implements QuizManager,
              ConnectionListener,
              ChannelDataListener,
              PropertyChangeListener,
              QuizLibListener
{
   private static I18n          i18n       = new I18n(QuizBean.class);
   /**
    * One shared filter whose suffix is used to complete file names in both load and save.
    */
   private static QuizFileFilter fileFilter = new QuizFileFilter();

   /**
    * Card names; each must match between the add calls in jbInit and every quizLayout.show call.
    */
   private final static String LIBRARY_CARD = "library";
   private final static String DESIGN_CARD  = "design";
   private final static String VIEW_CARD    = "view";

   /**
    * Property names fired by setTesting, setLocked and libraryChanged, so other components can
    * follow the bean's state.
    */
   public static final String TESTING_PROP    = "testing";
   public static final String LOCKED_PROP     = "locked";
   public static final String QUIZ_COUNT_PROP = "quizCount";

   /**
    * Handed to the superclass in setClient as the protocol for this bean's channel.
    */
   private QuizProtocol protocol     = new QuizProtocol();

   /**
    * The one library shared with libraryPanel and watched by this bean through libraryChanged.
    */
   private QuizLib      lib          = new QuizLib(-1L);
   /**
    * Working copy open in the designer; while non-null, create, load and close first ask
    * designPanel.finish and give up if it returns false.
    */
   private Quiz         editing      = null;
   /**
    * Quiz shown in the viewer; set by view, onHandOut and onLibAdd, and cleared by release,
    * onClose, connection changes and loss of the chair outside a test.
    */
   private Quiz         viewing      = null;
   /**
    * True from onHandOut until onClose or a connection change; while set, create and load are
    * refused and close returns false.
    */
   private boolean      testing      = false;
   /**
    * Set when a test starts or when this client holds the chair during a test; cleared by onClose
    * and on connection changes.
    */
   private boolean      locked       = false;
   /**
    * Library size last reported, so libraryChanged fires only when the count really differs.
    */
   private int          quizCount    = 0;
   private short        testState    = 0;
   /**
    * Directory of the last chosen file; defaults to the user's home on the first load or save.
    */
   private File         last         = null;

   //-------------------- Quiz panels ----------------------------------------
   //
   CardLayout    quizLayout        = new CardLayout();
   /**
    * Fields initialize in textual order, so lib is already built when it is passed to the library
    * panel here.
    */
   QuizLibrary   libraryPanel      = new QuizLibrary(lib);
   QuizDesigner  designPanel       = new QuizDesigner();
   QuizViewer    viewPanel         = new QuizViewer();

   //-------------------------------------------------------------------------
   //                           Constructor(s)
   //-------------------------------------------------------------------------
   //
   public QuizBean()
   {
      super();
      // Registered before the panels are laid out so every library change updates quizCount.
      lib.addQuizLibListener(this);

      try
      {
         jbInit();
      }
      catch (Exception e)
      {
         // A layout failure is only logged, so the bean can exist with its cards only partly
         // added.
         Debug.exception(this,"QuizBean", e, true);
      }
   }

   //----------------------------------------------------------------------------
   //
   private void jbInit()
      throws Exception
   {
      // Each panel calls back into this bean's QuizManager methods for its actions.
      viewPanel.setManager(this);
      designPanel.setManager(this);
      libraryPanel.setManager(this);
      this.setLayout(quizLayout);

      this.add(libraryPanel, LIBRARY_CARD);
      this.add(designPanel, DESIGN_CARD);
      this.add(viewPanel, VIEW_CARD);
      // Starts on the library card until a connection or chair change picks another.
      quizLayout.show(this, LIBRARY_CARD);
   }

   //-------------------------------------------------------------------------
   //                             Public Methods
   //-------------------------------------------------------------------------
   //

   //----------------------------------------------------------------------------
   //
   public void setClient(Client theClient)
   {
      // The superclass sets up super.client and super.clients, which the next two lines rely on.
      super.setClient(theClient, protocol, null, this, null);
      super.client.addConnectionListener(this);
      // Chair changes are what switch this client between instructor and student roles in
      // propertyChange.
      super.clients.addPropertyChangeListener("chair", this);
   }

   //----------------------------------------------------------------------------
   //
   public boolean isTesting() { return(testing); };
   public boolean isLocked()  { return(locked);  };

   //----------------------------------------------------------------------------
   //                          QuizManager Interface
   //----------------------------------------------------------------------------
   //

   //----------------------------------------------------------------------------
   //
   public void create()
   {
      if (testing)
      {
         ModalDialog.showMessageDialog(getAppFrame(),
                                 i18n.getString("QuizBean.newDuringTest"),
                                 i18n.getString("QuizBean.unavailable"),
                                 JOptionPane.ERROR_MESSAGE);
      }
      else
      {
         // If the designer refuses to finish, the current edit stays open and no new quiz is
         // started.
         if ((editing != null) && (! designPanel.finish()))  return;

         editing = new Quiz();
         designPanel.setQuiz(editing);
         quizLayout.show(this, DESIGN_CARD);
      }
   }

   //----------------------------------------------------------------------------
   //
   public boolean close()
   {
      // Order matters: an open design is closed first, then a running test blocks closing, then
      // the viewed quiz is released.
      if (editing != null)
      {
         // editing is kept when finish fails so the designer keeps its work.
         boolean result = designPanel.finish();
         if (result) editing = null;
         return(result);
      }

      if (testing) return(false);

      if (viewing != null)
      {
         // release clears viewing and, with no viewed quiz left, shows the library card.
         release(viewing);
         return(true);
      }

      return(true);
   }

   //----------------------------------------------------------------------------
   //
   public void delete(Quiz q)
   {
      // Online, the library is not touched here; onLibDel removes the entry when a LIB_DELETE
      // arrives on the channel.
      if ((super.client != null) && getChannel().isUp())
      {
         QuizMessage msg = new QuizMessage();

         msg.setID(q.getID());
         sendMessage(QuizProtocol.LIB_DELETE, msg);
      }
      else
      {
         try
         {
            // Offline removal uses the null address as the holder, the same address the offline
            // update path acquires with.
            lib.remove(q.getID(), JinxAddress.NULL_ADDRESS);
         }
         catch (QuizException ex)
         {        Debug.exception(this, "delete", ex, true);
         }
      }
   }

   //----------------------------------------------------------------------------
   //
   public boolean load()
   {
      if (testing)
      {
         ModalDialog.showMessageDialog(getAppFrame(),
                                       i18n.getString("QuizBean.loadDuringTest"),
                                       i18n.getString("QuizBean.unavailable"),
                                       JOptionPane.ERROR_MESSAGE);
         return(false);
      }

      if (editing != null)
      {
         if (! designPanel.finish())  return(false);
      }

      // The chooser opens in the remembered directory, or the user's home on first use.
      if (last == null)
      {
         last = new File(System.getProperty("user.home"));
      }

      JFileChooser chooser  = new CFileChooser(last);
      String       suffix   = fileFilter.getSuffix();
      // Only quiz files are offered, since the accept-all filter is removed.
      chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());
      chooser.setFileFilter(fileFilter);

      if (chooser.showOpenDialog(getAppFrame()) != JFileChooser.APPROVE_OPTION)
      {
         return(false);
      }
      
      File file = chooser.getSelectedFile();

      if (file == null)  return(false);

      if (! file.isDirectory())
      {
         // The extension is compared case-insensitively; a chosen name such as exam without the
         // suffix becomes exam followed by a dot and the suffix.
         if (! suffix.equalsIgnoreCase(Utils.getExtension(file)))
         {
            file = new File(file.toString() + "." + suffix);
         }
      }

      // The directory is remembered for the next load or save.
      last = new File(file.getParent());
      // The library card is shown before loading so the loaded quizzes appear in view.
      quizLayout.show(this, LIBRARY_CARD);

      return(libraryPanel.load(file));
   }

   //----------------------------------------------------------------------------
   //
   public void save()
   {
      ArrayList quizzes = lib.getQuizzes();
      ArrayList selected = null;

      // With nothing in the library an error dialog is shown and no file dialog opens.
      if ((quizzes == null) || quizzes.isEmpty())
      {
         ModalDialog.showMessageDialog(getAppFrame(),
                                 i18n.getString("QuizBean.noQuizzesToSave"),
                                 i18n.getString("QuizSaveDialog.title"),
                                 JOptionPane.ERROR_MESSAGE);
         return;
      }

      selected = QuizSaveDialog.showDialog(getAppFrame(),
                                           i18n.getString("QuizSaveDialog.title"),
                                           quizzes);
      // A null result means the save dialog was cancelled.
      if (selected == null)  return;

      if (last == null)
      {
         last = new File(System.getProperty("user.home"));
      }

      JFileChooser chooser  = new CFileChooser(last);
      // The dot is included here, so the check below tests the whole ending of the name, and
      // unlike load it is case sensitive.
      String       suffix   = "." + fileFilter.getSuffix();

      chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());
      chooser.setFileFilter(fileFilter);

      if (chooser.showSaveDialog(getAppFrame()) != JFileChooser.APPROVE_OPTION)
      {
         return;
      }
      
      File file = chooser.getSelectedFile();

      if (file == null)  return;

      if (! file.isDirectory())
      {
         if (! file.getName().endsWith(suffix))
         {
            file = new File(file.toString() + suffix);
         }
      }

      last = new File(file.getParent());
      // Only the quizzes picked in the save dialog are written, not the whole library.
      libraryPanel.save(selected, file);
   }

   //----------------------------------------------------------------------------
   //
   public void edit(Quiz q)
   {
      // A quiz not yet given must be acquired from the server first while online; a quiz already
      // given, or any quiz offline, is copied and opened at once.
      if ((!q.hasDateGiven()) && (super.client != null) && getChannel().isUp())
      {
         QuizMessage msg = new QuizMessage();

         msg.setID(q.getID());
         sendMessage(QuizProtocol.LIB_ACQUIRE, msg);
//       Will open the editor when information comes down the wire from the
//       server, see ack.
      }
      else
      {
         editing = (Quiz)q.clone(false);
         // Only a quiz that has not been given keeps its original ID on the copy, tying the edit
         // to the library entry that update later replaces.
         if (!q.hasDateGiven())   editing.setID(q.getID());
         designPanel.setQuiz(editing);
         quizLayout.show(this, DESIGN_CARD);
      }
   }

   //-------------------------------------------------------------------------
   //
   public void view(Quiz q)
   {
      viewing = q;
      viewPanel.setQuiz(q);
      // Each newly viewed quiz starts in the idle state, whatever state the viewer had before.
      viewPanel.setState(QuizProtocol.TS_IDLE);

      quizLayout.show(this, VIEW_CARD);
   }

   //----------------------------------------------------------------------------
   //
   public void release(Quiz q)
   {
      if (q != null)
      {
         // A quiz is released either as the design copy or as the viewed quiz; a quiz that is
         // neither only triggers the card choice below.
         if (q == editing)
         {
            // Only positive IDs are released on the server; an ID of 0 sends nothing.
            if ((super.client != null) && getChannel().isUp() &&
                (q.getID() > 0))
            {
               QuizMessage msg = new QuizMessage();

               msg.setID(q.getID());
               sendMessage(QuizProtocol.LIB_RELEASE, msg);
            }

            editing = null;
         }
         else if (q == viewing)
         {
            // Closing the viewed quiz during a test sends CLOSE to the server; testing itself is
            // cleared only when onClose runs.
            if ( testing &&
                (super.client != null) && getChannel().isUp() )
            {
               QuizMessage msg = new QuizMessage();

               msg.setID(q.getID());
               sendMessage(QuizProtocol.CLOSE, msg);
            }

            viewing = null;
         }
      }

      // Releasing the design copy returns to the viewer if a quiz is still being viewed, otherwise
      // to the library.
      if (viewing != null)   quizLayout.show(this, VIEW_CARD);
      else                   quizLayout.show(this, LIBRARY_CARD);
   }

   //----------------------------------------------------------------------------
   //
   public void update(Quiz q)
   {
      if ((super.client != null) && getChannel().isUp())
      {
         QuizMessage msg = new QuizMessage();
         byte        cmd;

         // ID 0 is sent as LIB_ADD and any other ID as LIB_UPDATE; the library itself changes only
         // when the matching command comes back to onLibAdd or onLibMod.
         if (q.getID() == 0L)
         {
            msg.setQuiz(q);
            cmd = QuizProtocol.LIB_ADD;
         }
         else
         {
            msg.setQuiz(q);
            cmd = QuizProtocol.LIB_UPDATE;
         }

         sendMessage(cmd, msg);

      }
      else
      {
         try
         {
            // Offline, ID 0 is added directly; any other ID goes through acquire then update under
            // the null address.
            if (q.getID() == 0L)
            {
               lib.add(q);
            }
            else
            {
               // A positive ID is first replaced by lib.getNextID(); with ID 5 and a next ID of n,
               // entry 5 is renamed n and the quiz takes n. A negative ID skips this step.
               if (q.getID() > 0L)
               {
                  long id = lib.getNextID();
                  
                  lib.changeID(q.getID(), id);
                  q.setID(id);
               }

               lib.acquire(q.getID(), JinxAddress.NULL_ADDRESS);
               lib.update(q.getID(), JinxAddress.NULL_ADDRESS, q);
            }
         }
         catch (QuizException ex)
         {
            Debug.exception(this, "update", ex, true);
            // On failure editing stays set and the card does not change, so the designer keeps the
            // quiz.
            return;
         }
      }

      // Both online and offline success close the designer; online this happens before the server
      // has confirmed.
      editing = null;
      if (viewing != null) quizLayout.show(this, VIEW_CARD);
      else                 quizLayout.show(this, LIBRARY_CARD);
   }

   //----------------------------------------------------------------------------
   //
   public void start(Quiz q, long timeLimit)
   {
      // Unlike the library actions this checks isConnected on the client, not the channel state.
      if ((super.client != null) && super.client.isConnected())
      {
         QuizMessage msg = new QuizMessage();

         msg.setQuiz(q);
         // A limit of zero or less leaves the time limit out of the message.
         if (timeLimit > 0)   msg.setTimeLimit(timeLimit);

         // HAND_OUT is encoded with an explicit field mask rather than ALL.
         sendMessage(QuizProtocol.HAND_OUT, msg, (short) 271);
      }
   }

   //----------------------------------------------------------------------------
   //
   public void stop(Quiz q)
   {
      if ((super.client != null) && super.client.isConnected())
      {
         QuizMessage msg = new QuizMessage();

         msg.setQuiz(q);
         // The ID mask encodes only the quiz's identity, which is all STOP needs.
         sendMessage(QuizProtocol.STOP, msg, QuizMessage.ID);
      }
   }

   //-------------------------------------------------------------------------
   //
   public void handIn(Quiz q, boolean force)
   {
      // A forced hand-in (from onHandIn) skips the prompt; otherwise the user confirms, and any
      // answer but Yes aborts.
      if (! force)
      {
         Responses resp = q.getResponsesFor(q.getMyName());
         short     ans  = (short)((resp == null) ? 0 : resp.getResponseCount());
         String    msg;
         // With 3 of 5 questions answered the partial prompt shows 3 and 5; with all 5 answered
         // the complete prompt is used.
         if (ans < q.getQuestionCount())
         {
            msg = i18n.getString("QuizBean.partialHandInConfirm",
                                 new Integer(ans),
                                 new Integer(q.getQuestionCount()));
         }
         else
         {
            msg = i18n.getString("QuizBean.completeHandInConfirm");
         }

         if (ModalDialog.showConfirmDialog(this, msg,
                                           i18n.getString("QuizBean.handInTitle"),
                                           JOptionPane.YES_NO_OPTION,
                                           JOptionPane.QUESTION_MESSAGE)
             != JOptionPane.YES_OPTION)
         {
            return;
         }
      }

      // Offline, a confirmed hand-in sends nothing and leaves the viewer state unchanged.
      if ((super.client != null) && super.client.isConnected())
      {
         QuizMessage msg   = new QuizMessage();
         Responses   resp  = q.getResponsesFor(q.getMyName());

         // With no answers an empty Responses for this user is still sent, so the server gets a
         // hand-in; marking it complete is what separates it from a checkpoint.
         if (resp == null) resp = new Responses(q.getMyName());
         resp.setComplete(true);
         msg.setResponse(resp);
         msg.setID(q.getID());

         sendMessage(QuizProtocol.RESPONSE, msg);
         // The viewer moves to cleanup as soon as the hand-in is sent.
         viewPanel.setState(QuizProtocol.TS_CLEANUP);
      }
   }

   //----------------------------------------------------------------------------
   //
   public void checkpoint(Quiz q)
   {
      // Sends the current answers without marking them complete; nothing is sent when this user
      // has no answers yet.
      if ((super.client != null) && super.client.isConnected())
      {
         QuizMessage msg = new QuizMessage();
         Responses   resp = q.getResponsesFor(q.getMyName());
         if (resp == null)   return;
         msg.setResponse(resp);
         msg.setID(q.getID());

         sendMessage(QuizProtocol.RESPONSE, msg);
      }
   }

   //----------------------------------------------------------------------------
   //
   public void review(Quiz q)
   {
      if ((super.client != null) && super.client.isConnected())
      {
         QuizMessage msg = new QuizMessage();

         msg.setQuiz(q);
         // Only the quiz ID is encoded for REVIEW.
         sendMessage(QuizProtocol.REVIEW, msg, QuizMessage.ID);
      }
   }

   //-------------------------------------------------------------------------
   //                           PropertyChangeListener Interface
   //-------------------------------------------------------------------------
   //
   public void propertyChange(PropertyChangeEvent e)
   {
      String name = e.getPropertyName();

      // Only chair changes are handled; other properties are ignored.
      if (name.equals("chair"))
      {
         // Whether this client holds the chair is worked out from both the new and the old value,
         // so only real gains and losses act below.
         Chair chair = new Chair(super.client, e.getNewValue());
         boolean now = chair.isMe();
         chair       = new Chair(super.client, e.getOldValue());
         boolean was = chair.isMe();

         // The UI change runs later on the Swing thread, so the two flags are captured by value.
         class ChairChangeUI implements Runnable
         {
            boolean was, now;

            public ChairChangeUI(boolean was, boolean now)
            {
               this.was = was;
               this.now = now;
            }

            public void run()
            {
               // Gaining the chair switches to the instructor view; during a test the bean locks
               // and stays on the viewer, otherwise it goes to the library.
               if ( !was && now)
               {
                  viewPanel.setMyName(QuizBean.super.clients.getMyName());
                  viewPanel.setView(QuizViewer.VIEW_INSTRUCTOR);

                  if (testing)
                  {
                     if (!locked) setLocked(true);
                     quizLayout.show(QuizBean.this, VIEW_CARD);
                  }
                  else
                  {
                     quizLayout.show(QuizBean.this, LIBRARY_CARD);
                  }
               }
               else if (was && !now)
               {
                  lib.clear();
                  editing = null;

                  if (! testing)   viewing = null;

                  viewPanel.setView(QuizViewer.VIEW_STUDENT);
                  quizLayout.show(QuizBean.this, VIEW_CARD);
               }
            }
         }

         Debug.swingInvokeLater(new ChairChangeUI(was, now));
      }
   }

   //-------------------------------------------------------------------------
   //                           ConnectionListener Interface
   //-------------------------------------------------------------------------
   //
   public void connectionStatusChanged(ConnectionEvent e)
   {
      // Any action other than ENABLED is treated as a disconnect.
      final boolean connected = (e.getAction() == ConnectionEvent.ENABLED);

      class ConnectionStateUI implements Runnable
      {
         boolean up;

         public ConnectionStateUI(boolean isUp) { up = isUp; };
          public void run()
         {
            // Every connection change, up or down, discards all quiz state and clears the testing
            // and locked flags, firing their property events.
            editing = null;
            designPanel.setQuiz(null);
            viewing = null;
            viewPanel.setQuiz(null);
            setTesting(false);
            setLocked(false);
            lib.clear();

            if (up)
            {
               // On connect every client starts as a student on the viewer; the chair check below
               // may then switch it to instructor.
               viewPanel.setMyName(QuizBean.this.clients.getMyName());
               viewPanel.setView(QuizViewer.VIEW_STUDENT);
               quizLayout.show(QuizBean.this, VIEW_CARD);
               // The chair can arrive before the connection is reported; it is taken up here then.
               Chair chair = ChairProtocol.getChair(QuizBean.super.client);
               if (chair.isMe())
                  propertyChange(new PropertyChangeEvent(QuizBean.this, "chair", null, chair.getAddresses()));
            }
            else
            {
               // Offline, the viewer has no user name and the library card is shown for local
               // work.
               viewPanel.setMyName(null);
               viewPanel.setView(QuizViewer.VIEW_OFFLINE);
               quizLayout.show(QuizBean.this, LIBRARY_CARD);
            }
         }
      }

      Debug.swingInvokeLater(new ConnectionStateUI(connected));
   }

   //-------------------------------------------------------------------------
   //                          ChannelDataListener Interface
   //-------------------------------------------------------------------------
   //
   public void onChannelData(ChannelDataEvent e)
   {
      class ChannelDataUI implements Runnable
      {
         ChannelDataEvent e;

         public ChannelDataUI(ChannelDataEvent e)
         {
            // The deferred run works on a clone of the event, which is disposed once dispatch is
            // done.
            this.e = (ChannelDataEvent)e.clone();
         }
          public void run()
         {
            // Commands with no case are ignored but the event is still disposed.
            switch (e.getCommand())
            {
               case QuizProtocol.LIB_ADD : onLibAdd(e);     break;
               case QuizProtocol.LIB_UPDATE : onLibMod(e);     break;
               case QuizProtocol.LIB_DELETE : onLibDel(e);     break;
               case QuizProtocol.HAND_OUT : onHandOut(e);    break;
               case QuizProtocol.START : onStart(e);      break;
               case QuizProtocol.STOP : onStop(e);       break;
               case QuizProtocol.RESPONSE : onResponse(e);   break;
               case QuizProtocol.HAND_IN : onHandIn(e);     break;
               case QuizProtocol.REVIEW : onReview(e);     break;
               case QuizProtocol.CLOSE : onClose(e);      break;
               // OK replies go to ack and every failure reply goes to nack.
               case QuizProtocol.OK : ack(e);                      break;
               case QuizProtocol.FAIL : nack(e);                     break;
               // the remaining failure replies are all reported the same way
               case QuizProtocol.FAIL_LOCKED :
               case QuizProtocol.FAIL_NOT_LOCKED :
               case QuizProtocol.FAIL_NOT_FOUND :
               case QuizProtocol.FAIL_NO_ACCESS :
               case QuizProtocol.FAIL_BAD_STATE :
               case QuizProtocol.FAIL_NO_PARTICIPANTS :
               case QuizProtocol.FAIL_INVALID : nack(e);       break;
               default                              : break;
            }

            e.dispose();
         }
      }

      Debug.swingInvokeLater(new ChannelDataUI(e));
   }

   //-------------------------------------------------------------------------
   //                        General Message Handling(s)
   //-------------------------------------------------------------------------
   //

   //----------------------------------------------------------------------------
   //
   private void onLibAdd(ChannelDataEvent e)
   {
      QuizMessage msg = new QuizMessage(e);
      Quiz        q   = msg.getQuiz();

      // The quiz is stored under the ID carried by the message.
      lib.add(q, msg.getID());

      // Stats are computed only for a quiz that has been given.
      if (q.getDateGiven() != null)   q.computeStats();

      // If the added quiz replaces the one being viewed, the new object takes its place, and
      // showing it in the viewer is queued to a later Swing turn.
      if ((viewing != null) && (msg.getID() == viewing.getID()))
      {
         viewing = q;
         Debug.swingInvokeLater(
            new Runnable()
            {
               public void run()
               {
                  viewPanel.setQuiz(viewing);
               }
            }
         );
      }
   }

   //----------------------------------------------------------------------------
   //
   private void onLibDel(ChannelDataEvent e)
   {
      QuizMessage msg = new QuizMessage(e);

      try
      {
         // Removal is made under the server address, unlike the null address the offline delete
         // path uses.
         lib.remove(msg.getID(), JinxAddress.SERVER_ADDRESS);
      }
      catch (Exception ex)
      {
         Debug.exception(this, "onLibDel", ex, true);
      }
   }

   //----------------------------------------------------------------------------
   //
   private void onLibMod(ChannelDataEvent e)
   {
      QuizMessage msg = new QuizMessage(e);

      try
      {
         // The same acquire-then-update pair the offline update path uses, here under the server
         // address.
         lib.acquire(msg.getID(), JinxAddress.SERVER_ADDRESS);
         lib.update (msg.getID(), JinxAddress.SERVER_ADDRESS, msg.getQuiz());
      }
      catch (QuizException ex)
      {
         Debug.exception(this, "onLibMod", ex, true);
      }
   }

   //----------------------------------------------------------------------------
   //
   private void onHandOut(ChannelDataEvent e)
   {
      QuizMessage msg  = new QuizMessage(e);
      Responses   resp = msg.getResponse();
      Chair       chair = ChairProtocol.getChair(clients);

      // The handed-out quiz becomes the viewed quiz for every client.
      viewing = msg.getQuiz();

      // Only responses owned by this user are attached to the quiz.
      if ((resp != null) && resp.getResponseOwner().equals(clients.getMyName()))
      {
         viewing.setResponsesFor(resp.getResponseOwner(), resp);
      }

      viewPanel.setMyName(clients.getMyName());
      try
      {
         // Only the instructor view stores the handed-out copy in the library, replacing the entry
         // with the same ID.
         if (viewPanel.getView() == QuizViewer.VIEW_INSTRUCTOR)
         {
            lib.acquire(viewing.getID(), JinxAddress.SERVER_ADDRESS);
            lib.update(viewing.getID(), JinxAddress.SERVER_ADDRESS, viewing);
         }
      }
      catch (QuizException ex)
      {
         Debug.exception(this, "onStart", ex, true);
      }

      // A design in progress stays on screen; otherwise the viewer is shown.
      if (editing == null)   quizLayout.show(QuizBean.this, VIEW_CARD);

      viewPanel.setQuiz(viewing);
      viewPanel.setState(QuizProtocol.TS_SETUP);
      setTesting(true);
      // Only the chair locks at hand-out; other clients lock when onStart arrives.
      if (chair.isMe())   setLocked(true);

      // The OK reply names HAND_OUT as its request and carries the quiz ID.
      QuizMessage reply = new QuizMessage();

      reply.setID(viewing.getID());
      reply.setRequest(QuizProtocol.HAND_OUT);
      sendMessage(QuizProtocol.OK, reply);
   }

   //----------------------------------------------------------------------------
   //
   private void onStart(ChannelDataEvent e)
   {
      QuizMessage msg = new QuizMessage(e);

      viewPanel.setState(QuizProtocol.TS_TESTING);
      // Without a time limit the viewer's timer is left as it was.
      if (msg.hasTimeLimit())
      {
         viewPanel.setTimeLimit(msg.getTimeLimit(), msg.getTimeLeft());
      }
      setLocked(true);
   }

   //----------------------------------------------------------------------------
   //
   private void onResponse(ChannelDataEvent e)
   {
      QuizMessage msg  = new QuizMessage(e);
      Responses   resp = msg.getResponse();

      // responses are only accepted from the server (address 0)
      if (e.getSourceAddress() != JinxAddress.SERVER_ADDRESS)
      {
         short src = e.getSourceAddress();
         ClientInfo    ci  = clients.get(src);

         Debug.error("Response message received from other than the server (" +
                     (ci == null ? Short.toString(src) : ci.getDisplayName()) + ")");
         return;
      }


      // The viewed quiz and the library copy are both updated; when they are the same object the
      // check below keeps it from being updated twice.
      if ((viewing != null) && (viewing.getID() == msg.getID()))
      {
         viewing.setResponsesFor(resp.getResponseOwner(), resp);
         viewing.computeStats();
      }

      try
      {
         Quiz q = lib.get(msg.getID());

         if (q != viewing)
         {
            q.setResponsesFor(resp.getResponseOwner(), resp);
            q.computeStats();
         }
      }
      catch (QuizException ex)
      {
         // A response for a quiz missing from the library is only logged.
         Debug.error("Response message received for quiz " + msg.getID() +
                     ", not found in the library.");
      }
   }

   //----------------------------------------------------------------------------
   //
   private void onHandIn(ChannelDataEvent e)
   {
      // A server-driven hand-in is forced, so the user is not asked.
      handIn(viewPanel.getQuiz(), true);
      // The -1 values clear the viewer's time limit, as onStop does.
      viewPanel.setTimeLimit(-1, -1);
   }

   //----------------------------------------------------------------------------
   //
   private void onStop(ChannelDataEvent e)
   {
      // With no quiz viewed the stop is ignored and the viewer state is left alone.
      if (viewing == null)   return;

      viewPanel.setState(QuizProtocol.TS_DONE);
      viewPanel.setTimeLimit(-1, -1);
   }

   //----------------------------------------------------------------------------
   //
   private void onReview(ChannelDataEvent e)
   {
      // Review data is merged into the viewed quiz; with nothing viewed the message is ignored.
      if (viewing == null) return;

      QuizMessage msg = new QuizMessage(e);
      Quiz q = msg.getQuiz();

      viewing.mergeStats(q);
      viewing.mergeCorrectResponses(q);

      viewPanel.setState(QuizProtocol.TS_REVIEW);
   }

   //----------------------------------------------------------------------------
   //
   private void onClose(ChannelDataEvent e)
   {
      Chair chair = ChairProtocol.getChair(client);

      // Only the chair resets the viewer to idle; other clients just drop the viewed quiz.
      if (chair.isMe())
      {
         viewPanel.setState(QuizProtocol.TS_IDLE);
         viewing    = null;
         release(viewing);
      }
      else
      {
         viewing    = null;
      }

      // Clearing both flags lets create, load and close work again.
      setTesting(false);
      setLocked(false);
   }

   //----------------------------------------------------------------------------
   //
   private void ack(ChannelDataEvent e)
   {
      QuizMessage msg = new QuizMessage(e);
      byte        req = msg.getRequest();
      long        id  = msg.getID();

      // Only an acquire confirmation is acted on; other OK replies are ignored.
      if (req == QuizProtocol.LIB_ACQUIRE)
      {
         try
         {
            // The designer gets a copy of the library entry with the acknowledged ID, as edit does
            // offline.
            editing = (Quiz)(lib.get(id)).clone(false);
            editing.setID(id);
            designPanel.setQuiz(editing);
            quizLayout.show(this, DESIGN_CARD);
         }
         catch (Exception ex)
         {
            Debug.exception(this, "ack", ex, true);
         }
      }
   }

   //----------------------------------------------------------------------------
   //
   private void nack(ChannelDataEvent e)
   {
      QuizMessage   msg = new QuizMessage(e);
      QuizException ex  = msg.getException();

      // The exception is given the client list before it is turned into the dialog text.
      ex.setClientList(clients);

      ModalDialog.showMessageDialog(getAppFrame(),
                              ex.toString(),
                              i18n.getString("QuizBean.opFailed"),
                              JOptionPane.ERROR_MESSAGE);

      // The viewer's current state is applied again after the error dialog closes.
      viewPanel.setState(viewPanel.getState());
   }

   //----------------------------------------------------------------------------
   //
   private void sendMessage(byte cmd, QuizMessage msg)
   {
      // The default mask ALL encodes every field of the message.
      sendMessage(cmd, msg, QuizMessage.ALL);
   }

   //----------------------------------------------------------------------------
   //
   private void sendMessage(byte cmd, QuizMessage msg, short mask)
   {
      // Every message is addressed to the server.
      ChannelDataEvent e = ChannelDataEvent.getInstance(
                                this,
                                JinxAddress.SERVER_ADDRESS,
                                cmd);

      // A message that fails to encode is dropped without being fired.
      if (msg.encode(e, mask))    fireChannelData(e);
   }

   //----------------------------------------------------------------------------
   //                           QuizLibListener Interface
   //----------------------------------------------------------------------------
   //
   public void libraryChanged(QuizLibEvent e)
   {
      int old = quizCount;
      quizCount = lib.size();
      // The event fires only when the size differs; updating an existing quiz keeps the count and
      // fires nothing.
      if (old != quizCount)   firePropertyChange(QUIZ_COUNT_PROP, old, quizCount);
   }

   //----------------------------------------------------------------------------
   //
   private void setLocked(boolean newState)
   {
      boolean oldState = locked;
      locked = newState;
      // The event always carries the old and new values, so callers such as propertyChange check
      // the old value before calling.
      firePropertyChange(LOCKED_PROP, oldState, newState);
   }

   //----------------------------------------------------------------------------
   //
   private void setTesting(boolean newState)
   {
      boolean oldState = testing;
      testing = newState;
      firePropertyChange(TESTING_PROP, oldState, newState);
   }
}

package com.dormelio.groupware.quiz.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleException;
import com.dormelio.gui.CCheckBoxMenuItem;
import com.dormelio.gui.CMenuItem;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;

/**
 * ModuleInstaller for the quiz module.
 * <p>
 */
public class QuizModule extends ModuleAdapter
   implements ItemListener, PropertyChangeListener, ConnectionListener,
      ActionListener
{
   /** Cached class object used for the I18n lookup. */
   static Class quizModuleClass;

   /** I18n resource provider for the quiz module. */
   private static I18n i18n = new I18n(quizModuleClass == null ? (quizModuleClass =
      loadClass("com.dormelio.groupware.quiz.module.QuizModule")) :
      quizModuleClass);

   /** The icon representing the module. */
   private ImageIcon quizIcon = i18n.getIcon("QuizModule.quizIcon");

   /** The icon representing the show-module button. */
   private ImageIcon toolIcon = i18n.getIcon("QuizModule.showTool");

   /** The menu item specifying create a new quiz. */
   private JMenuItem newMenu;

   /** The menu item specifying save the current quiz. */
   private JMenuItem saveMenu;

   /** The menu item specifying open a quiz. */
   private JMenuItem openMenu;

   /**
    * The menu item controlling visibility, present unless the client is
    * connected and not the chair.
    */
   private JCheckBoxMenuItem showMenu;

   /**
    * The toolbar button controlling visibility, present unless the client
    * is connected and not the chair, and disabled while the module is
    * forcibly visible.
    */
   private JToggleButton showTool;

   /** The quiz module's client instance. */
   private Client client = null;

   /** The quiz module's client list instance. */
   private ClientList clients = null;

   /** Whether the client is currently connected. */
   private boolean isConnected = false;

   /** Whether the local client is the current chair.*/
   private boolean isChair = false;

   /**
    * Whether the module is in forced show mode. When forced visibility
    * is engaged, appropriate menu items and buttons are disabled and the
    * module is shown.
    */
   private boolean forceShow = false;

   /** Whether there's a quiz to save. */
   private boolean canSave = false;

   /**
    * Creates a new QuizModule instance.
    */
   public QuizModule()
   {
      // The static i18n is initialised when the class loads, before this constructor runs, so the
      // icon fields above can already read from it.
      super( "Quiz" );

      VersionManager.getInstance().registerComponent(this);

      // Each category/position pair registered here must match the pairs that updateVisibility
      // adds and removes.
      registerModuleType( ModularApp.MOD_INTERACTION );
      registerTitle( i18n.getString( "QuizModule.title" ) );

      newMenu = new CMenuItem( i18n.getString( "QuizModule.quizMenu" ) );
      openMenu = new CMenuItem( i18n.getString( "QuizModule.quizMenu" ) );
      saveMenu = new CMenuItem( i18n.getString( "QuizModule.quizMenu" ) );
      showMenu = new CCheckBoxMenuItem( i18n.getString( "QuizModule.showMenu" ) );
      showTool = new JToggleButton( toolIcon );
      showTool.setPreferredSize( new Dimension( 28, 28 ) );

      showMenu.setToolTipText( i18n.getString( "QuizModule.showTip" ) );
      showTool.setToolTipText( i18n.getString( "QuizModule.showTip" ) );
      newMenu.setToolTipText( i18n.getString( "QuizModule.newTip" ) );
      openMenu.setToolTipText( i18n.getString( "QuizModule.openTip" ) );
      saveMenu.setToolTipText( i18n.getString( "QuizModule.saveTip" ) );

      newMenu.addActionListener( this );
      openMenu.addActionListener( this );
      saveMenu.addActionListener( this );
      showMenu.addItemListener( this );
      showTool.addItemListener( this );

      registerIcon( quizIcon );
      registerInterfaceItem( ModularApp.UI_MENU, ModularApp.UI_NEW_ITEM, newMenu );
      registerInterfaceItem( ModularApp.UI_MENU, ModularApp.UI_OPEN_ITEM, openMenu );
      registerInterfaceItem( ModularApp.UI_MENU, ModularApp.UI_SAVE_ITEM, saveMenu );
      registerInterfaceItem( ModularApp.UI_MENU, ModularApp.UI_VISIBILITY_ITEM, showMenu );
      registerInterfaceItem( ModularApp.UI_TOOLBAR, ModularApp.UI_VISIBILITY_ITEM, showTool );
   }

   /**
    * Initializes the configureuration bean for this module.
    *
    * @param client the client the module is built on top of.
    * @param top top-level frame the module will assign for windowing.
    * @exception ModuleException when the module's bean cannot be correctly
    * resolved.
    */
   public void configure( Client client, Frame top )
      throws ModuleException
   {
      // Listeners added below feed propertyChange and connectionStatusChanged, which drive
      // updateVisibility.
      QuizBean bean = new QuizBean();

      this.client = client;
      this.clients = client.getClientList();

      bean.setClient( client );
      bean.setAppFrame( top );
      setBean( bean );

      bean.addPropertyChangeListener( "locked", this );
      bean.addPropertyChangeListener( "quizCount", this );
      clients.addPropertyChangeListener( "chair", this );
      client.addConnectionListener( this );
   }

   /**
    * Initializes the configureuration bean for this module.
    *
    * @exception ModuleException when the module's bean cannot be correctly
    * resolved.
    */
   public void configure()
      throws ModuleException
   {
      // No client is attached here and no listeners are added. The connection and chair flags stay
      // false, so updateVisibility always adds the items.
      QuizBean bean = new QuizBean();

      setBean( bean );
   }

   // doc inherited from ModuleInstaller.
   public void installHook()
   {
      updateVisibility();
   }

   /**
    * Handles changes in state for the show/hide menu and button. These
    * components control the visibility of this module's UI.
    *
    * @param e contains information about what changed.
    */
   public void itemStateChanged( ItemEvent e )
   {
      QuizBean theBean = (QuizBean)getBean();
      boolean state = (e.getStateChange() == ItemEvent.SELECTED);
      String tip;

      // A deselection needs the bean's consent. If close() refuses, state flips back to shown, so
      // the tooltip and visibility stay "shown".
      if (!state && !theBean.close())
         state = !state;

      if (state)
         tip = i18n.getString( "QuizModule.hideTip" );
      else
         tip = i18n.getString( "QuizModule.showTip" );

      // The menu item and the toolbar button share one handler and always show the same tooltip.
      showMenu.setToolTipText( tip );
      showTool.setToolTipText( tip );

      visibilityItemStateChanged( state );
   }

   /**
    * Handles the new, open and save menu actions.
    *
    * @param e the action request event
    */
   public void actionPerformed( ActionEvent e )
   {
      QuizBean theBean = (QuizBean)getBean();

      if (e.getSource() == newMenu)
      {
         // The module is shown before the new quiz is created. Open shows it only when load()
         // succeeds, and save leaves visibility unchanged.
         visibilityItemStateChanged( true );
         theBean.create();
      }
      else if (e.getSource() == saveMenu)
         theBean.save();
      else if (e.getSource() == openMenu && theBean.load())
         visibilityItemStateChanged( true );
   }

   /**
    * Used to allow/deny show results if the client loses/gains chair, and to
    * update quiz presence management.
    *
    * @param e the property change to process
    */
   public void propertyChange( PropertyChangeEvent e )
   {
      final String nm = e.getPropertyName();

      if (nm.equals( "chair" ))
      {
         Chair chair = ChairProtocol.getChair( clients );
         isChair = chair.isMe();

         // A client that loses the chair while connected has its show button cleared on the Swing
         // event queue. That deselection goes through itemStateChanged, which asks the bean to
         // close.
         if (!isChair && isConnected && showTool.isSelected())
            Debug.swingInvokeLater( new Runnable()
            {
               public void run()
               {
                  showTool.setSelected( false );
               }
            });
      }
      else if (nm.equals( "locked" ))
      {
         QuizBean theBean = (QuizBean)getBean();

         // Reads the bean's testing state instead of the event value, so forced visibility follows
         // isTesting().
         forceShow = theBean.isTesting();
      }
      else if (nm.equals( "quizCount" ))
         canSave = ((Integer)e.getNewValue()).intValue() > 0;

      // Runs for every property this module listens to, including names not matched above.
      updateVisibility();
   }

   /**
    * Used to allow/deny show results based on whether we are connected
    * and if we are the chair.
    *
    * @param e the connection status property change to process
    */
   public void connectionStatusChanged( ConnectionEvent e )
   {
      // Only this one action value counts as connected; every other action marks the client
      // disconnected.
      isConnected = (e.getAction() == ConnectionEvent.ENABLED);
      updateVisibility();
   }

   /**
    * Updates the visibility of the tool, menu and menu button based on the
    * currently accumulated state of the module.
    */
   private void updateVisibility()
   {
      // A connected non-chair client loses all five items. Leaving that state adds them back with
      // the same pairs used at registration.
      if (isConnected && !isChair)
      {
         app.removeInterfaceItem( this, ModularApp.UI_MENU, ModularApp.UI_VISIBILITY_ITEM, showMenu );
         app.removeInterfaceItem( this, ModularApp.UI_TOOLBAR, ModularApp.UI_VISIBILITY_ITEM, showTool );
         app.removeInterfaceItem( this, ModularApp.UI_MENU, ModularApp.UI_NEW_ITEM, newMenu );
         app.removeInterfaceItem( this, ModularApp.UI_MENU, ModularApp.UI_OPEN_ITEM, openMenu );
         app.removeInterfaceItem( this, ModularApp.UI_MENU, ModularApp.UI_SAVE_ITEM, saveMenu );
      }
      else
      {
         app.addInterfaceItem( this, ModularApp.UI_MENU, ModularApp.UI_VISIBILITY_ITEM, showMenu );
         app.addInterfaceItem( this, ModularApp.UI_TOOLBAR, ModularApp.UI_VISIBILITY_ITEM, showTool );
         app.addInterfaceItem( this, ModularApp.UI_MENU, ModularApp.UI_NEW_ITEM, newMenu );
         app.addInterfaceItem( this, ModularApp.UI_MENU, ModularApp.UI_OPEN_ITEM, openMenu );
         app.addInterfaceItem( this, ModularApp.UI_MENU, ModularApp.UI_SAVE_ITEM, saveMenu );
      }

      // Forced visibility disables every control. Save also needs at least one quiz.
      newMenu.setEnabled( !forceShow );
      openMenu.setEnabled( !forceShow );
      saveMenu.setEnabled( !forceShow && canSave );
      showMenu.setEnabled( !forceShow );
      showTool.setEnabled( !forceShow );

      // Visibility follows showMenu's selection, not showTool's, unless it is forced.
      app.setModuleVisible( this, forceShow || showMenu.isSelected() );
   }

    /**
    * Forces the module visibility button to be deselected as part of
    * quitting the current context. This helps ensure that no module is
    * left 'popped' out.
    */
   public void requestClose()
   {
      // While forced visibility has disabled the button, it is left selected and the module stays
      // shown. Otherwise, deselecting runs the close path in itemStateChanged.
      if (showTool.isEnabled())
         showTool.setSelected( false );
   }

   /**
    * Loads the named class, used to resolve this module's class for the
    * I18n resource provider.
    */
   static Class loadClass( String name )
   {
      try
      {
         return( Class.forName( name ) );
      }
      catch( ClassNotFoundException ex )
      {
         // Rethrown as an unchecked error so it can propagate out of the static i18n initialiser,
         // which cannot throw checked exceptions.
         throw new NoClassDefFoundError( ex.getMessage() );
      }
   }
}

package com.dormelio.net;

import com.dormelio.gui.ModalDialog;
import com.dormelio.util.I18n;
import java.util.Iterator;
import java.util.LinkedList;

import java.awt.Component;
import java.awt.event.KeyEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * <P>A graphical implementor of the <CODE>ProxyAuthDataProvider</CODE>
 * interface.  This provider will display a modal dialog asking for the
 * HTTP proxy authentication data on the indicated parent AWT Component.</P>
 *
 */
public class DlgProxyAuthDataProvider
  implements ProxyAuthDataProvider
{
  /*-------------------------------------------------------------------------*\
  ** Inner Classes
  \*-------------------------------------------------------------------------*/
  
  /**
   * This class maintains a reference to a <CODE>ProxyAuthData</CODE> 
   * object and a <CODE>JDialog</CODE>.  This information is used to 
   * exhibit a pop up dialog prompting for user credentials.
   */
  private class Request
  {
    /*-----------------------------------------------------------------------*\
    ** Private Variables
    \*-----------------------------------------------------------------------*/
    
    private JDialog dialog = null;
    private ProxyAuthData data = null;
    private boolean aborted = false;
                                    
    
    /*-----------------------------------------------------------------------*\
    ** Constructors
    \*-----------------------------------------------------------------------*/
    
    /**
     * Constructor allows the data object to be set.
     */
    public Request(ProxyAuthData data)
    {
      this.data = data;
    }
    
    
    /*-----------------------------------------------------------------------*\
    ** Public Methods
    \*-----------------------------------------------------------------------*/
    
    /**
     * Aborts the execution of the request.
     */
    public void abort()
    {
      // execute() checks this flag before showing the dialog, and the wait loop in
      // getProxyAuthData() checks it after every wake-up, so a request aborted before its turn
      // never prompts.
      aborted = true;
      
      if (dialog != null) dialog.setVisible(false);
    }
    
    
    /**
     * Determines if this request has been aborted.
     *
     *  @return  Boolean indicating if the request was aborted.
     */
    public boolean isAborted()
    {
      return aborted;
    }
    
    
    /**
     * <P>This method will display a pop up dialog, blocking until the 
     * dialog is dismissed.
     *
     *  @return  boolean indicating if the user provided credentials.
     */
    public boolean execute()
    {
      JTextField realm = new JTextField();
      realm.setEnabled(false);
      realm.setText(data.getRealm());
      
      JTextField user = new JTextField();
      // Enter is unbound from the field so the keystroke is not consumed as the text field's own
      // action.
      user.getKeymap().removeKeyStrokeBinding
        (KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
      
      JPasswordField pass = new JPasswordField();
      pass.getKeymap().removeKeyStrokeBinding
        (KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
      // Under the look and feel whose ID is "Aqua", the password is echoed with a bullet
      // character.
      if (UIManager.getLookAndFeel().getID().equals("Aqua"))
        pass.setEchoChar((char)('\u2022'));
      
      Object[] message = new Object[]
      {
        i18n.getString("DlgProxyAuthDataProvider.realmPrompt"), realm,
        i18n.getString("DlgProxyAuthDataProvider.userPrompt"), user,
        i18n.getString("DlgProxyAuthDataProvider.passPrompt"), pass
      };
      
      JOptionPane pane = new JOptionPane(message,
                                         JOptionPane.QUESTION_MESSAGE,
                                         JOptionPane.OK_CANCEL_OPTION,
                                         null, null, null);
      
      
      // If the provider has been aborted, then do NOT show the dialog.
      if (aborted) return false;
      
      ModalDialog.showCustomDialog(parent, pane,
                                   i18n.getString("DlgProxyAuthDataProvider.title"),
                                   user);
      
      int option = -1;
      // getValue() is an Integer only when a button was pressed; closing the dialog any other way
      // leaves option at -1, which is handled like Cancel.
      Object selectedValue = pane.getValue();
      
      if (selectedValue instanceof Integer)
        option = ((Integer)selectedValue).intValue();
      
      if (option == JOptionPane.OK_OPTION)
      {
        String uName = user.getText();
        char[] pwChr = pass.getPassword();
        
        data.setAuthData(uName, new String(pwChr));
        
        return true;
      }
      else return false;
    }
  }  // end Request clas

  
  /*-------------------------------------------------------------------------*\
  ** Private Variables
  \*-------------------------------------------------------------------------*/
  
  private Component parent = null;
  /**
   * FIFO of pending Requests, and also the monitor that guards active and carries all wait/notify
   * calls.
   */
  private LinkedList queue = new LinkedList();
  /**
   * The request whose dialog is open, or null; it is set and cleared only while holding queue.
   */
  private Request active = null;
  private I18n i18n = new I18n(this);
  
  
  /*-------------------------------------------------------------------------*\
  ** Constructors
  \*-------------------------------------------------------------------------*/
  
  public DlgProxyAuthDataProvider(Component parent)
  {
    this.parent = parent;
  }


  /*-------------------------------------------------------------------------*\
  ** Public Methods
  \*-------------------------------------------------------------------------*/
  
  /**
   * Updates the parent of the pop up dialog.
   *
   *  @param  parent  A valid parent component.
   */
  public void setParent(Component parent)
  {
    this.parent = parent;
  }
  
  
  /**
   * <P>Aborts the active authentication request and all requests currently
   * waiting in the queue.
   */
  public void abort()
  {
    // Only requests present at this moment are marked; a later getProxyAuthData() call is
    // unaffected and will still prompt.
    synchronized (queue)
    {
      Iterator i = queue.iterator();
      
      while (i.hasNext())
      {
        Request req = (Request)i.next();
        
        req.abort();
      }
      
      if (active != null) active.abort();
                        
      // Wake up any waiting threads
      queue.notifyAll();
    }
  }
  
  
  /**
   * <P>Obtains HTTP proxy authentication data for a given realm from
   * whatever source is implemented by a specific provider
   * implementation.</P>
   *
   *  @param data A pointer to a <CODE>ProxyAuthData</CODE> object that
   *  a provider should populate with authentication data.
   *  @return <CODE>true</CODE> if proxy authentication data was
   *  successfully placed into <CODE>data</CODE>, <CODE>false</CODE>
   *  otherwise.
   */
  public boolean getProxyAuthData(ProxyAuthData data)
  {
    // Requests are served in arrival order: a caller waits until its request is at the head of the
    // queue.
    Request req = new Request(data);
    boolean result = false;
    
    synchronized (queue)
    {
      queue.addLast(req);
      
      // The finally block runs after every wake-up, so an abort() is noticed as soon as
      // notifyAll() wakes this thread.
      while (queue.getFirst() != req || active != null)
        try { queue.wait(); }
        catch (InterruptedException ex)
        {
          // On interrupt the request leaves the queue and the others are woken, since removing it
          // may make another request the head.
          queue.remove(req);
          queue.notifyAll();
          
          return false;
        }
        finally
        {
          if (req.isAborted())
          {
            queue.remove(req);
            queue.notifyAll();
            
            return false;
          }
        }
      
      active = (Request)queue.removeFirst();
    }
    
    // Runs outside the lock so abort() can take the lock and mark the active request while the
    // dialog blocks.
    result = req.execute();
    
    synchronized (queue)
    {
      active = null;
      // Wakes the next waiter; it became the head at removeFirst() but only rechecks when
      // notified.
      queue.notifyAll();
    }
    
    return result;    
  }
}

// end of file

/*
 * Loads the user's own profile from a file in the home directory, lets the user edit it, and
 * shares it with other participants over a dedicated data channel. Received profiles go into a
 * ProfileLibrary, which is also published through Imps. configure wires up the channel, the
 * library, listeners on the client list's shared properties, and the menu items. isConfigured
 * depends on the library existing, so a failed channel or library setup leaves the module
 * unconfigured. The shared distribution property and the current chair decide which stored
 * profiles are purged, and selection events decide which view, edit and send commands are visible.
 */
package com.dormelio.groupware.profile.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleException;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelectionListener;
import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.groupware.profile.Profile;
import com.dormelio.groupware.profile.ProfileItem;
import com.dormelio.groupware.profile.ProfileItemFactory;
import com.dormelio.groupware.profile.ProfileItemID;
import com.dormelio.groupware.profile.ProfileProtocol;
import com.dormelio.gui.CCheckBoxMenuItem;
import com.dormelio.gui.CMenu;
import com.dormelio.gui.CMenuItem;
import com.dormelio.gui.ModalDialog;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxChannelException;
import com.dormelio.jinx.ParticipantEvent;
import com.dormelio.jinx.ParticipantListener;
import com.dormelio.util.BrowserUtil;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.jdom.JDOMException;

/**
 * Registers itself as each listener it implements, so channel data, channel state, participant,
 * selection, menu and check box events all arrive at this one instance.
 */
public class ProfileModule extends ModuleAdapter
	implements ActionListener, ChannelListener, ChannelDataListener,
	ParticipantListener, ParticipantSelectionListener,
	ItemListener
{

	/** Access to localized strings */
	private static I18n i18n =
		new I18n
		(
			ProfileModule.
			profileModuleClass ==
			null ?
			( ProfileModule.profileModuleClass =
			classForName( "com.dormelio.groupware.profile.module.ProfileModule" ) ) :
			ProfileModule.profileModuleClass
		);

	/** Main window */
	private Frame top;
	/** Access to the server */
	private Client client;
    /**
     * Taken from the client in configure; it holds the shared chair, distribution and moderator
     * label properties that this module watches and sets.
     */
    private ClientList clients;
	/** My profile info */
	private Profile myProfile;
	/** Profile library and web server */
	private ProfileLibrary lib = null;
	/** Interface objects */
	private JMenuItem editBtn;

	/**
	 * Shown only while this participant is chair, as decided in chairChanged.
	 */
	private JMenu distMenu;
	/**
	 * Maps to distribution value 0 in itemStateChanged.
	 */
	private JCheckBoxMenuItem noneBtn;
	/**
	 * Maps to distribution value 1, the moderators-only setting.
	 */
	private JCheckBoxMenuItem modBtn;
	/**
	 * Maps to distribution value 3.
	 */
	private JCheckBoxMenuItem allBtn;
	/**
	 * Keeps at most one of the three distribution items selected.
	 */
	private ButtonGroup distGrp;
	/** Profile editor window */
	private ProfileEditor editor = null;
	/** Personal profile file */
	private File profilePath = null;
	/** Profile module data channel */
	private Channel channel = null;
	/** Profile data factory */
	private ProfileItemFactory factory = new ModuleProfileItemFactory();
    /** Popup menu commands */
	private JMenuItem viewPopup;
	/**
	 * Popup items (registered with arguments 3, 2) and menu items (1, 2) come in matching pairs,
	 * and actionPerformed treats each pair alike.
	 */
	private JMenuItem editPopup;
	private JMenuItem sendWorkPopup;
	private JMenuItem sendHomePopup;
	private JMenuItem viewMenu;
	private JMenuItem editMenu;
	private JMenuItem sendWorkMenu;
	private JMenuItem sendHomeMenu;
	/**
	 * Set by a selection event of type 1 and cleared by type 2; the view and send commands read
	 * the current selection from it.
	 */
	private ParticipantSelector selector = null;

	/**
	 * Construct an instance of the profile module.
	 */
	public ProfileModule() {
		super( "profile" );
		VersionManager.getInstance().registerComponent( this );

		// The factory is installed before the constructor builds any Profile, so the file-loaded
		// profile creates its items through it, as do profiles read from the channel.
		Profile.setProfileItemFactory( factory );

		registerTitleAndMnemonic( i18n.getString( "ProfileModule.title" ) );
		registerSelectionListener( this );

		try {
			// The same path is used again when actionPerformed saves an edited profile.
			profilePath =
				new File( System.getProperty( "user.home" ), ".vclass.profile" );
			myProfile = new Profile( profilePath );
		}
		catch ( JDOMException ex ) {
			// A file that fails to parse falls back to an empty profile, which sendProfile then
			// declines to send.
			myProfile = new Profile();
		}
	}
	/**
	 * Configure this module.
	 */
	public void configure( Client client, Frame top )
	throws ModuleException {
		this.client = client;
		this.top = top;

		try {
			// Acquires the "profile" channel with this module passed as the last two arguments.
			channel =
				client.acquireChannel
				(
					"profile",
					(byte) 4,
					this,
					this
				);
			channel.setProtocol( new ProfileProtocol() );
			channel.addParticipantListener( this );
		}
		catch ( JinxChannelException ex ) {
			// Returning here leaves lib null, so isConfigured stays false and no menu items are
			// built.
			Debug.exception( this, "configure", ex, true );
			return;
		}

		try {
			// The library gets the channel before it is published through Imps.
			lib = new ProfileLibrary();
			lib.setChannel( channel );
			Imps.provideAPI
			(
				ProfileModule.
				profileDataApiClass ==
				null ?
					( ProfileModule.profileDataApiClass =
					classForName( "com.dormelio.groupware.imps.ProfileDataAPI" ) ) :
					ProfileModule.profileDataApiClass,
				lib
			);
		}
		catch ( IOException ex ) {
			Debug.exception( this, "configure", ex, true,
				"Unable to start profile server." );
			// Resetting lib makes isConfigured report false after a library start failure.
			lib = null;
			return;
		}

        clients = client.getClientList();

		// The three listeners route chair, distribution and moderator label changes to their
		// private handlers.
		clients.addPropertyChangeListener
		(
			/*DNT*/"chair",
			new PropertyChangeListener() {
				public void propertyChange( PropertyChangeEvent e ) {
					chairChanged( e );
				}

			}
		);

		clients.addPropertyChangeListener
        (
            /*DNT*/"profile.distribution",
            new PropertyChangeListener() {
                public void propertyChange( PropertyChangeEvent e ) {
                    distributionChanged( e );
                }

            }
        );

		clients.addPropertyChangeListener
        (
            /*DNT*/"Label.Moderators",
            new PropertyChangeListener() {
                public void propertyChange( PropertyChangeEvent e ) {
                    labelChanged( e );
                }

            }
        );

		editBtn = new CMenuItem( i18n.getString( "ProfileModule.edit" ) );
		editBtn.addActionListener( this );

		editPopup = new CMenuItem( i18n.getString( "ProfileModule.edit" ) );
		editPopup.addActionListener( this );

		viewPopup = new CMenuItem( i18n.getString( "ProfileModule.view" ) );
		viewPopup.addActionListener( this );

		sendWorkPopup = new CMenuItem( i18n.getString( "ProfileModule.sendWork" ) );
		sendWorkPopup.addActionListener( this );

		sendHomePopup = new CMenuItem( i18n.getString( "ProfileModule.sendHome" ) );
		sendHomePopup.addActionListener( this );

		editMenu = new CMenuItem( i18n.getString( "ProfileModule.edit" ) );
		editMenu.addActionListener( this );

		viewMenu = new CMenuItem( i18n.getString( "ProfileModule.view" ) );
		viewMenu.addActionListener( this );

		sendWorkMenu = new CMenuItem( i18n.getString( "ProfileModule.sendWork" ) );
		sendWorkMenu.addActionListener( this );

		sendHomeMenu = new CMenuItem( i18n.getString( "ProfileModule.sendHome" ) );
		sendHomeMenu.addActionListener( this );

		distMenu = new CMenu( i18n.getString( "ProfileModule.distMenu" ) );
		noneBtn =
			new CCheckBoxMenuItem
			( i18n.getString( "ProfileModule.distNone" ) );
		// The label embeds the current moderators label, and labelChanged rebuilds it when that
		// label changes.
		modBtn =
			new CCheckBoxMenuItem
			(
				i18n.getString
				(
					"ProfileModule.distMod",
					LabelProps.get( clients, /*DNT*/"Label.Moderators" )
				)
			);
		allBtn =
			new CCheckBoxMenuItem
			( i18n.getString( "ProfileModule.distAll" ) );
		noneBtn.addItemListener( this );
		modBtn.addItemListener( this );
		allBtn.addItemListener( this );
		distGrp = new ButtonGroup();
		distGrp.add( noneBtn );
		distGrp.add( modBtn );
		distGrp.add( allBtn );
		distMenu.add( noneBtn );
		distMenu.add( modBtn );
		distMenu.add( allBtn );

		// Only editBtn is registered here; distMenu and the view, edit and send items are shown or
		// hidden later through setInterfaceItemVisible.
		registerInterfaceItem( 1, 3, editBtn );
		Imps.provideAPI
		(
			ProfileModule.
			profileDataApiClass ==
			null ?
				( ProfileModule.profileDataApiClass =
				classForName( "com.dormelio.groupware.imps.ProfileDataAPI" ) ) :
				ProfileModule.profileDataApiClass,
			lib
		);
	}
	/**
	 * Does nothing; the overload taking a Client and Frame does the setup.
	 */
	public void configure() throws ModuleException {
	}
	/**
	 * Determine whether this module is configured.
	 */
	public boolean isConfigured() {
		return lib != null;
	}
	/**
	 * Unconfigure this module.
	 */
	public void unconfigure() {
		if ( lib != null ) {
			// The API is withdrawn before the library shuts down, and clearing lib makes a second
			// call do nothing.
			Imps.revokeAPI
			(
				ProfileModule.
				profileDataApiClass ==
				null ?
					( ProfileModule.profileDataApiClass =
					classForName( "com.dormelio.groupware.imps.ProfileDataAPI" ) ) :
					ProfileModule.profileDataApiClass,
				lib
			);
			lib.shutdown();
			lib = null;
		}
	}
	/**
	 * Start this module.
	 */
	public void start() {
	}

	/**
	 * Send my profile to other participants via the data channel.  If none of
	 * the information in my <code>profile</code> object is specified, then no
	 * information is sent.
	 */
	private void sendProfile() {
		// No channel, a channel that is not up, or a profile with nothing filled in all mean no
		// message is sent.
		if ( channel == null ) return;
		if ( !channel.isUp() ) return;
		if ( myProfile.isEmpty() ) return;

		// Command 1 is the full-profile message decoded in onChannelData. Its payload is the
		// sender's address as a short, followed by the profile's own serialization.
		ChannelDataEvent cde =
			ChannelDataEvent.getInstance
			(
				this,
				(short) 0,
				(byte) 1
			);

		try {
			DataOutputStream ostr = cde.write();

			ostr.writeShort( client.getAddress() );
			myProfile.send( ostr );

			ostr.close();

			channel.onChannelData( cde );
		}
		catch ( IOException ex ) {
			Debug.exception( this, "sendProfile", ex, true );
		}
	}

	/**
	 * Respond to an interface item command.
	 */
	public void actionPerformed( ActionEvent e ) {
		// The editor is created on the first command of any kind, because the view command reuses
		// it in read-only mode.
		Object src = e.getSource();
		if ( editor == null ) {
			editor = new ProfileEditor( top );
			editor.pack();
			editor.setLocationRelativeTo( top );
		}
		if ( ( src == editBtn ) || ( src == editPopup ) ||
			( src == editMenu ) ) {
			// The second argument is true for editing and false for viewing below; only a true
			// result leads to a save and a broadcast.
			if ( editor.show( myProfile, true ) ) {
				try {
					// The save happens before the broadcast. If save throws, nothing is sent, the
					// local library is not updated and an error dialog is shown.
					myProfile.save( profilePath );

					sendProfile();
					// The local library mirrors the edit only while the channel is up: a profile
					// with every field cleared removes my entry, and any other profile replaces
					// it.
					if ( channel != null ) {
						if ( channel.isUp() ) {
							if ( myProfile.isEmpty() ) {
								lib.deleteProfile( client.getAddress() );
							}
							else lib.addProfile( client.getAddress(), myProfile );
						}
					}
				}
				catch ( IOException ex ) {
					ModalDialog.showMessageDialogAsync
                        (
                            -1,
                            top,
                            i18n.getString
                            (
                                "ProfileModule.cantSaveMsg",
                                profilePath.toString(),
                                ex.getMessage()
                            ),
                            i18n.getString( "ProfileModule.cantSaveTitle" ),
                            JOptionPane.ERROR_MESSAGE
                        );
				}
			}
		}
		else if ( ( src == viewPopup ) || ( src == viewMenu ) ) {
			// View acts only on exactly one selected participant; zero or several selections do
			// nothing.
			ClientInfo[] ci = selector.getSelectedParticipants();
			if ( ( ci == null ) || ( ci.length != 1 ) ) return;
			short addr = ci[0].getAddress();
			lib.getProfileImage( addr, ProfileItemID.PHOTO.getName() );
			editor.show( lib.getProfile( addr ), false );
		}
		else if ( ( ( src == sendHomePopup ) || ( src == sendWorkPopup ) ) ||
			( ( src == sendHomeMenu ) || ( src == sendWorkMenu ) ) ) {
			ClientInfo[] ci = selector.getSelectedParticipants();
			ProfileItemID id;
			// The two work commands pick the work address, and every other send command picks the
			// home one.
			if ( ( src == sendWorkPopup ) || ( src == sendWorkMenu ) ) {
				id = ProfileItemID.WORK_EMAIL;
			}
			else id = ProfileItemID.HOME_EMAIL;

			if ( ( ci == null ) || ( ci.length != 1 ) ) return;
			short addr = ci[0].getAddress();
			// If the chosen email item is missing, nothing opens. Otherwise the stored text is
			// prefixed with mailto: and handed to the browser helper.
			if ( !lib.hasProfileInfo( addr, id.getName() ) ) return;
			String url =
				/*DNT*/"mailto:" + lib.getProfileText( addr, id.getName() );
			try {
				BrowserUtil.gotoURL( url );
			}
			catch ( IOException ex ) {
				Debug.exception( this, "actionPerformed", ex, true );
			}
		}
	}

	/**
	 * Respond to check box state changes.
	 */
	public void itemStateChanged( ItemEvent e ) {
		// The button group also fires a DESELECTED event for the previous choice; only the
		// SELECTED event counts.
		if ( e.getStateChange() != ItemEvent.SELECTED ) return;

		Chair chair = ChairProtocol.getChair( clients );
		Object src = e.getSource();
		byte value;

		// Only the chair writes the property. When distributionChanged selects a button to match
		// the property, this runs again, but the value then equals the stored one, so nothing is
		// rewritten.
		if ( !chair.isMe() ) return;
		else if ( src == noneBtn ) {
			value = 0;
		}
		else if ( src == modBtn ) {
			value = 1;
		}
		else if ( src == allBtn ) {
			value = 3;
		}
		else return;
		// getProperty returns its default when the property is unset, and the default here is 0,
		// the value every reader assumes. So only a choice that differs from what readers see is
		// written.
		if ( value != clients.getProperty( /*DNT*/"profile.distribution", (byte) 0 ) ) {
			clients.setProperty( /*DNT*/"profile.distribution", value );
		}
	}

	/**
	 * Respond to channel state changes.
	 */
	public void channelStateChanged( ChannelEvent e ) {
		// State 1 stores my profile locally and broadcasts it if it has content; state 2 drops my
		// own entry; other states are ignored.
		switch ( e.getState() ) {
			case 1: {
				if ( !myProfile.isEmpty() ) {
					lib.addProfile( client.getAddress(), myProfile );
					sendProfile();
				}
				break;
			}
			case 2: {
				lib.deleteProfile( client.getAddress() );
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Respond to channel data.
	 */
	public void onChannelData( ChannelDataEvent e ) {
		// Profile messages are accepted only from source address 0; any other source is logged and
		// dropped.
		if ( e.getSourceAddress() != 0 ) {
			Debug.error
			(
				this,
				"onChannelData",
				/*DNT*/"Invalid profile message source: " + e.getSourceAddress()
			);
			return;
		}
		switch ( e.getCommand() ) {
			case 1: {
				try {
					DataInputStream istr = e.read();
					short addr = istr.readShort();
					Profile p = new Profile( istr );

					istr.close();

					// My own profile coming back over the channel is skipped, because
					// channelStateChanged or the edit path has already stored it.
					if ( addr != client.getAddress() ) {
						lib.addProfile( addr, p );
					}
				}
				catch ( IOException ex ) {
					Debug.exception( this, "onChannelData", ex, true );
				}
				break;
			}
			// Command 3 carries a single item for one address, built by the factory and passed to
			// updateProfileItem. Unknown commands fall through and are ignored.
			case 3: {
				try {
					DataInputStream istr = e.read();
					short addr = istr.readShort();
					ProfileItem item = factory.getInstance( istr );

					istr.close();
					lib.updateProfileItem( addr, item );
				}
				catch ( IOException ex ) {
					Debug.exception( this, "onChannelData", ex, true );
				}
				break;
			}
		}
	}

	/**
	 * A joining participant needs no handling here; their profile arrives later as a data message.
	 */
	public void joinChannel( ParticipantEvent e ) {
    }
	/**
	 * Remove all profile information about client leaving the data channel.
	 */
	public void leaveChannel( ParticipantEvent e ) {
		// Drops the stored profile of the participant who left.
		lib.deleteProfile( e.getAddress() );
	}

	/**
	 * Update the distribution menu and, when profiles go to moderators only,
	 * purge profiles of participants who are no longer chair.
	 */
	private void chairChanged( PropertyChangeEvent e ) {
		// Does nothing before configure has created the library.
		if ( lib == null ) return;
		byte dist =
			clients.getProperty
			( /*DNT*/"profile.distribution", (byte) 0 );
		// Old and new property values are wrapped as Chair objects so the previous and current
		// chair sets can be compared.
		Chair was = new Chair( client, e.getOldValue() );
		Chair is = new Chair( client, e.getNewValue() );
		app.setInterfaceItemVisible
		(
			this,
			1,
			3,
			distMenu,
			is.isMe()
		);
		// Under moderators-only distribution, each former chair member other than me who is not in
		// the new chair loses their stored profile. For example, a chair changing from A and B to
		// just B removes A's profile.
		if ( dist == 1 ) {
			for ( Iterator i = was.iterator(); i.hasNext(); ) {
				ClientInfo ci = (ClientInfo)i.next();
				if ( ( ci != null ) && !ci.isMe() ) {
					if ( !is.contains( ci.getAddress() ) ) {
						lib.deleteProfile( ci.getAddress() );
					}
				}
			}
		}
	}

	/**
	 * Purge profiles as needed when distribution changes.
	 */
	private void distributionChanged( PropertyChangeEvent e ) {
		if ( lib == null ) return;
		byte dist =
			clients.getProperty
			( /*DNT*/"profile.distribution", (byte) 0 );
		Chair chair = ChairProtocol.getChair( clients );

		// The radio items are first synced with the shared value. Value 3 returns at once, since
		// no profile needs purging when everyone receives them.
		switch ( dist ) {
			case 0: {
				noneBtn.setSelected( true );
				break;
			}
			case 1: {
				modBtn.setSelected( true );
				break;
			}
			case 3: {
				allBtn.setSelected( true );
				return;
			}
			default: {
				break;
			}
		}
        for ( Iterator i = clients.visibleIterator(); i.hasNext(); )
        {
            ClientInfo ci = (ClientInfo)i.next();
            short addr = ci.getAddress();

            if ( ci.isMe() ) continue;

			// Value 0 purges every other visible participant's profile, and value 1 purges those
			// not in the chair. Any other value purges nothing.
			switch ( dist ) {
				case 0: {
					lib.deleteProfile( addr );
					break;
				}
				case 1: {
					if ( !chair.contains( addr ) ) {
						lib.deleteProfile( addr );
					}
					break;
				}
			}
		}
	}

	/**
	 * Update moderators label.
	 */
	private void labelChanged( PropertyChangeEvent e ) {
		// Rebuilds the moderators item's text with the new label.
		modBtn.setText
        (
            i18n.getString
            (
                "ProfileModule.distMod",
                LabelProps.get( clients, /*DNT*/"Label.Moderators" )
            )
        );
	}

	/**
	 * Respond to participant selection changes.
	 */

	public void participantSelectionChanged(final ParticipantSelectionEvent e)
	{
		// All four flags start false, so any event other than a qualifying single selection of
		// type 3 hides every item.
		boolean view = false;
        boolean edit = false;
        boolean sendHome = false;
        boolean sendWork = false;

		switch ( e.getType() ) {
			case 1: {
				selector = e.getParticipantSelector();
				break;
			}

			case 2: {
				selector = null;
				break;
			}

			case 3: {
                // Commands appear only for exactly one selected participant with a stored profile:
                // edit for myself, and view plus each available email command for anyone else.
                if ( selector.getSelectedParticipantCount() == 1 ) {
                    ClientInfo[] ci = selector.getSelectedParticipants();
                    if (
                        ( ci != null ) &&
                        ( ci.length == 1 ) &&
                        lib.hasProfile( ci[0].getAddress() )
                    ) {
                        if ( ci[0].isMe() ) {
                            edit = true;
                        }
                        else {
                            view = true;
                            short addr = ci[0].getAddress();
							// A send command appears only when the matching email text is present
							// in that participant's stored profile.
							if
                            (
                                lib.getProfileText
                                (
                                    addr, /*DNT*/"email.home"
                                ) != null
                            ) {
								sendHome = true;
							}
							if
                            (
                                lib.getProfileText
                                (
                                    addr, /*DNT*/"email.work"
                                ) != null
                            ) {
								sendWork = true;
							}
						}
					}
				}
				break;
			}
		}
		// Each popup item and its menu counterpart receive the same flag.
		app.setInterfaceItemVisible
        (
            this,
            3,
            2,
            viewPopup,
            view
        );
		app.setInterfaceItemVisible
        (
            this,
            3,
            2,
            editPopup,
            edit
        );
		app.setInterfaceItemVisible
        (
            this,
            3,
            2,
            sendWorkPopup,
            sendWork
        );
		app.setInterfaceItemVisible
        (
            this,
            3,
            2,
            sendHomePopup,
            sendHome
        );

		app.setInterfaceItemVisible
        (
            this,
            1,
            2,
            viewMenu,
            view
        );
		app.setInterfaceItemVisible
        (
            this,
            1,
            2,
            editMenu,
            edit
        );
		app.setInterfaceItemVisible
        (
            this,
            1,
            2,
            sendWorkMenu,
            sendWork
        );
		app.setInterfaceItemVisible
        (
            this,
            1,
            2,
            sendHomeMenu,
            sendHome
        );
	}

	/**
	 * Turns a ClassNotFoundException into the unchecked NoClassDefFoundError, so the lookup can
	 * sit inside field initializers and conditional expressions.
	 */
	static Class classForName( String className ) {
		try {
			return Class.forName( className );
		}
		catch ( ClassNotFoundException e ) {
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}

	/**
	 * Both start null and are filled on first use by the conditional expressions that call
	 * classForName.
	 */
	static Class profileDataApiClass;
	static Class profileModuleClass;
}

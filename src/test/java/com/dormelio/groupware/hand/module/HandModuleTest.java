package com.dormelio.groupware.hand.module;

import static com.dormelio.groupware.LiveSession.await;
import static org.junit.Assert.assertTrue;

import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LiveSession;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.hand.HandProtocol;
import com.dormelio.groupware.imps.SteppedAwayAPI;
import com.dormelio.groupware.participant.module.ParticipantModule;
import com.dormelio.imps.Imps;
import com.dormelio.imps.ImpsAPI;
import com.dormelio.jinx.ClientInfo;

import java.lang.reflect.Proxy;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Alice (the chair, first to join) and Bob work the Hand module in a session on the stand-in
 * server: raising and lowering hands, emoticons, stepping away and the notice of arrivals. Alice's
 * hand column is read and clicked as the participant list does. Runs under Xvfb.
 */
public class HandModuleTest
{
    private LiveSession session;
    private final JFrame frame = new JFrame();
    private final LiveSession.Member alice = new LiveSession.Member();
    private final LiveSession.Member bob = new LiveSession.Member();
    private HandBean aliceHand;
    private HandBean bobHand;
    /** Alice's hand column, as her participant list takes it. */
    private HandInfoColumn column;

    @Before
    public void setUp() throws Exception
    {
        noAwayAPI();
        session = new LiveSession(null);
    }

    @After
    public void tearDown()
    {
        session.end();
        frame.dispose();
        noAwayAPI();
    }

    /** Withdraws the stepped-away APIs offered by participant modules of earlier tests. */
    private static void noAwayAPI()
    {
        for (ImpsAPI api; (api = Imps.findBest(SteppedAwayAPI.class)) != null; ) {
            Imps.revokeAPI(SteppedAwayAPI.class, api);
        }
    }

    /** Loads the Hand module (with the participant module if asked) and joins the session. */
    private HandBean join(LiveSession.Member m, String name, boolean participants) throws Exception
    {
        LiveSession.App base = new LiveSession.App();
        ModularApp app = (ModularApp) Proxy.newProxyInstance(ModularApp.class.getClassLoader(),
            new Class[] { ModularApp.class }, (proxy, method, args) -> {
                if (method.getName().equals("setColumnVisible") && Boolean.TRUE.equals(args[2])
                        && column == null) {
                    column = (HandInfoColumn) args[1];
                    column.addListeners(alice.getClientList(), e -> { });
                }
                return method.invoke(base.app, args);
            });
        if (participants) {
            ParticipantModule p = new ParticipantModule();
            p.configure(m, frame);
            p.install(base.app);
        }
        HandModule module = new HandModule();
        module.configure(m, frame);
        module.install(app);
        module.start();
        session.join(m, name);
        await(() -> m.getClientList().getProperty(HandProtocol.COUNT_PROPERTY) != null);
        HandBean bean = (HandBean) module.getComponent();
        await(() -> bean.getChannel() != null && bean.getChannel().isUp());
        return bean;
    }

    private void start(boolean bobAway) throws Exception
    {
        aliceHand = join(alice, "Alice", false);
        bobHand = join(bob, "Bob", bobAway);
        await(() -> info(bob) != null);
    }

    /** Who as Alice sees them. */
    private ClientInfo info(LiveSession.Member who)
    {
        return alice.getClientList().get(who.getClientList().getMyAddress());
    }

    private int index(LiveSession.Member who)
    {
        return info(who).getProperty(HandProtocol.PROPERTY, HandProtocol.NONE);
    }

    private boolean aliceChairs()
    {
        return ChairProtocol.getChair(alice).isMe();
    }

    private static void swing(Runnable r) throws Exception
    {
        SwingUtilities.invokeAndWait(r);
    }

    @Test
    public void raisedHandsShowInOrderAndTheChairLowersThem() throws Exception
    {
        start(false);
        swing(() -> bobHand.getRaiseHandButton().doClick());
        await(() -> Short.valueOf((short) 1).equals(column.getValue(info(bob), null)));
        await(() -> aliceHand.hStatus.getText().equals("Hands raised: 1 of 2"));
        await(() -> bobHand.getRaiseHandButton().isSelected());

        // a click on Bob's hand lowers it
        column.handleClick(info(bob), aliceChairs());
        await(() -> column.getValue(info(bob), null) == null && !bobHand.getRaiseHandMenu().isSelected());
        await(() -> aliceHand.hStatus.getText().equals("2 participants"));

        // raised from the Session menu, lowered with his group
        swing(() -> bobHand.getRaiseHandMenu().doClick());
        await(() -> index(bob) == 1);
        column.handleGroupClick(alice.getClientList().getMyGroup(), aliceChairs());
        await(() -> index(bob) == 0);

        // Bob first, then Alice; when Bob's hand goes down Alice's moves up
        swing(() -> bobHand.getRaiseHandButton().doClick());
        await(() -> index(bob) == 1);
        swing(() -> aliceHand.getRaiseHandButton().doClick());
        await(() -> index(alice) == 2);
        column.handleClick(info(bob), aliceChairs());
        await(() -> index(alice) == 1 && index(bob) == 0);

        // a click on the header lowers all
        swing(() -> bobHand.getRaiseHandButton().doClick());
        await(() -> index(bob) == 2);
        column.handleHeaderClick(aliceChairs());
        await(() -> index(alice) == 0 && index(bob) == 0
            && alice.getClientList().getProperty(HandProtocol.COUNT_PROPERTY, (short) -1) == 0);
    }

    @Test
    public void wrongClicksLowerNoHand() throws Exception
    {
        start(false);
        swing(() -> aliceHand.getRaiseHandButton().doClick());
        await(() -> index(alice) == 1);

        // Alice clicks Bob's empty cell; Bob, not the chair, tries to lower all hands
        column.handleClick(info(bob), aliceChairs());
        swing(() -> bobHand.lowerAllHands());

        swing(() -> bobHand.getRaiseHandButton().doClick());
        await(() -> index(bob) == 2);
        assertTrue(index(alice) == 1);
    }

    @Test
    public void emoticonShowsInTheColumnAndClears() throws Exception
    {
        start(false);
        swing(() -> bobHand.laughMenu.doClick());
        await(() -> column.getValue(info(bob), null) == column.laughIcon);
        // cleared after 5 seconds
        await(() -> info(bob).getProperty(HandProtocol.EMOTION_PROPERTY, 'x') == HandProtocol.EMOTION_NONE);
        await(() -> column.getValue(info(bob), null) == null);
    }

    @Test
    public void awayToggleGoesThroughTheSteppedAwayAPI() throws Exception
    {
        start(true);
        await(() -> bobHand.awayBtn.isEnabled());
        swing(() -> bobHand.awayBtn.doClick());
        await(() -> info(bob).getProperty("participant.steppedAway", false));
        assertTrue(bobHand.awayMenu.isSelected());

        swing(() -> bobHand.awayMenu.doClick());
        await(() -> !info(bob).getProperty("participant.steppedAway", true) && !bobHand.awayBtn.isSelected());
    }

    @Test
    public void arrivalsRaiseTheirHandWhenTheChairAsks() throws Exception
    {
        aliceHand = join(alice, "Alice", false);
        swing(() -> aliceHand.getAutoRaiseMenu().doClick());
        // the server has the setting once another member is told of it
        LiveSession.Member carol = session.join("Carol");
        await(() -> carol.getClientList().getProperty(HandProtocol.NOTIFY_ON_JOIN_PROPERTY, false));

        bobHand = join(bob, "Bob", false);
        await(() -> info(bob) != null && index(bob) == 1);
        await(() -> bobHand.getRaiseHandButton().isSelected());
    }
}

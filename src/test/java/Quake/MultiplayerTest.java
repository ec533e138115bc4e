package Quake;

import static Quake.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.m3g.World;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The networked game, the peer being the project's own Server or Client in this JVM: a session as
 * server, then a second one as user, then New Game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MultiplayerTest {

    private static GameView view;
    /** What the peer sends each turn, and the last command it received. */
    private static volatile int toSend = 7;
    private static volatile int received;
    private static volatile boolean moved;
    private static volatile int hostTurns;
    /** Where the first session, in a fresh program, put the local player. */
    private static float freshX;
    private static float freshZ;

    /** The save menu's second button closes it without saving. */
    private static void closeSaveMenu() throws Exception {
        if (getInt(view, "saveMenuShown") == 1) {
            moveCursor(view, 100, 190);
            tap(FIRE);
            waitUntil(() -> getInt(view, "saveMenuShown") == 0);
        }
    }

    private static void closeSaveMenuAndChoose(int x, int y) throws Exception {
        closeSaveMenu();
        moveCursor(view, 93, 100);
        tap(FIRE);
        waitUntil(() -> getInt(view, "multiplayerMenu") == 1);
        moveCursor(view, x, y);
        tap(FIRE);
    }

    private static void sessionRuns() throws Exception {
        World world = (World) get(view, "world");
        assertNotNull(world.find(355));
        float remoteZ = getFloat(view, "remoteZ");
        toSend = 2;
        waitUntil(() -> getFloat(view, "remoteZ") != remoteZ);
        toSend = 7;
    }

    @Test
    public void a_asServerAUserConnectsCommandsCrossAndTheUsersQuitEndsIt() throws Exception {
        view = start();
        tap('5');
        waitUntil(() -> getInt(view, "introDone") == 1);
        closeSaveMenuAndChoose(102, 260);
        waitUntil(() -> getInt(view, "serverStarted") == 1);
        final Client peer = new Client();
        peer.connect(0);
        waitUntil(() -> "server ok".equals(NetStatus.message));
        // Like the game's own user side, it reads only after its first five sends.
        Thread user = new Thread(() -> {
            int sent = 0;
            int command;
            do {
                command = toSend;
                peer.send(command, 0, 0);
                if (++sent > 5 && command != 11) {
                    peer.receive();
                    received = peer.command;
                    moved |= received == 4 || received == 5;
                }
            } while (command != 11);
            peer.close();
        });
        user.start();
        waitUntil(() -> getInt(view, "weaponReady") == 1);
        assertEquals(0, getInt(view, "isClient"));
        freshX = getFloat(view, "playerX");
        freshZ = getFloat(view, "playerZ");
        sessionRuns();
        toSend = 2;
        waitUntil(() -> getFloat(view, "remoteZ") >= 3.0F);
        toSend = 7;
        // The keys reach the user; then a bullet hits the remote.
        turnTo(view, -300);
        waitUntil(() -> moved);
        double angle = Math.toDegrees(Math.atan2(getFloat(view, "remoteX") - getFloat(view, "playerX"),
                getFloat(view, "playerZ") - getFloat(view, "remoteZ")));
        turnTo(view, (int) (angle / 0.1420118));
        tap(FIRE);
        waitUntil(() -> getInt(view, "damage") == 1);
        toSend = 11;
        user.join(5000);
        waitUntil(() -> getInt(view, "saveMenuShown") == 1);
    }

    /**
     * Starts the project's Server as the host, in a thread, and chooses the user button. Like the
     * game's own server side, the host reads one command before its first turn.
     */
    private static Thread connectHost() throws Exception {
        final Server peer = new Server();
        peer.open();
        peer.accept();
        closeSaveMenuAndChoose(122, 260);
        waitUntil(() -> "user ok".equals(peer.message));
        toSend = 7;
        hostTurns = 0;
        Thread host = new Thread(() -> {
            peer.receive();
            do {
                peer.receive();
                received = peer.command;
                hostTurns++;
                peer.send(toSend, 0);
            } while (received != 11);
            peer.close();
        });
        host.start();
        return host;
    }

    @Test
    public void b_asUserASecondSessionRunsAndItsQuitEndsTheServers() throws Exception {
        Thread host = connectHost();
        waitUntil(() -> getInt(view, "isClient") == 1 && getInt(view, "clientFrames") == 5);
        sessionRuns();
        // The remote turns and walks off x 0.
        toSend = 4;
        waitUntil(() -> getInt(view, "remoteHeading") < -150);
        toSend = 2;
        waitUntil(() -> getFloat(view, "remoteX") > 1.0F);
        toSend = 7;
        tap(SOFT_LEFT);
        host.join(5000);
        assertEquals(11, received);
        waitUntil(() -> getInt(view, "saveMenuShown") == 1);
        assertEquals("", NetStatus.message);
    }

    @Test
    public void c_newGameAfterASessionPlaysLevel0() throws Exception {
        closeSaveMenu();
        moveCursor(view, 123, 100);
        tap(FIRE);
        waitUntil(() -> getInt(view, "menuActive") == 0 && getInt(view, "clampedMove") == 0);
        assertNotNull(((World) get(view, "world")).find(340));
        holdUntil(RIGHT, () -> getFloat(view, "playerX") > -5);
    }

    @Test
    public void d_aSecondUserSessionAfterAGameAwayFromX0StartsBothPlayersWhereAFreshOneDoes() throws Exception {
        // Once the weapon is taken the monster walks, so the game leaves a z in monsterZ.
        holdUntil(RIGHT, () -> getFloat(view, "playerX") > -2);
        turnTo(view, 0);
        holdUntil(LEFT, () -> getFloat(view, "playerZ") > 3);
        turnTo(view, 650);
        holdUntil(RIGHT, () -> getFloat(view, "playerX") > 2.38F);
        waitUntil(() -> getInt(view, "weaponTaken") == 1 && getFloat(view, "monsterZ") != 0.0F);
        tap(SOFT_LEFT);
        waitUntil(() -> getInt(view, "saveMenuShown") == 1);
        Thread host = connectHost();
        // The user sends at the start of each pass: by the host's second turn the first is done.
        waitUntil(() -> hostTurns > 1);
        // As in its first session, the user reads nothing before its fifth pass.
        assertEquals(0, getInt(view, "remoteCommand"));
        assertEquals(freshX, getFloat(view, "playerX"), 0.0F);
        assertEquals(freshZ, getFloat(view, "playerZ"), 0.0F);
        // The remote turned in b_ and the monster walked above, yet its first step lands one step
        // in from the wall and its steps go along z, as the peer's own do.
        toSend = 2;
        waitUntil(() -> getFloat(view, "remoteZ") != -12.8F);
        assertEquals(-11.44F, getFloat(view, "remoteZ"), 0.01F);
        waitUntil(() -> getFloat(view, "remoteZ") > -9.0F);
        assertEquals(0.0F, getFloat(view, "remoteX"), 0.1F);
        tap(SOFT_LEFT);
        host.join(5000);
    }
}

/*
 * Checks combat arithmetic on one shared game reached through the Game driver. Class setup answers
 * the sound prompt, starts a new game and keeps the first kind-1 unit. The tests run in name order
 * and share that unit and the hero, so each one resets the stats it changed or revives the slime
 * before relying on it. Damage is computed by calling a declared Unit method through reflection.
 * Misses, drops, level-ups and the HP threshold go through public methods and the running game
 * loop.
 */
package app.game;

import static app.game.Game.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Trigger;
import unnamed.Unit;

/** The rules under play, on the live objects of a new game: damage, miss, crit, drop tier, level-up cost, collision. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatRulesTest {
	/**
	 * The first kind-1 unit found on map 0 at setup; every later test changes and revives this
	 * same object.
	 */
	static Unit slime;

	@BeforeClass
	public static void play() {
		toMenu(RIGHT_SOFT);
		newGame();
		slime = unit(1);
	}

	/**
	 * getDeclaredMethod finds computeDamage whatever its access, and setAccessible lets invoke
	 * call it on attacker; the boxed Integer result is unboxed for the assertions.
	 */
	static int computeDamage(Unit attacker, boolean byHero, int attack, Unit target, int skill) throws Exception {
		Method m = Unit.class.getDeclaredMethod("computeDamage", boolean.class, int.class, Unit.class, int.class);
		m.setAccessible(true);
		return (Integer) m.invoke(attacker, byHero, attack, target, skill);
	}

	@Test
	public void a_damageHalvesAttackOverDefenceAndSkillsMultiply() throws Exception {
		// Test b sets the hero's stats[3] to 100 to force a crit, so it is zeroed here to keep
		// these results plain. With attack 20 the hero's blow is (20 - 1) / 2 = 9 in integer
		// division.
		hero().stats[3] = 0;
		assertEquals((20 - 1) / 2, computeDamage(hero(), true, 20, slime, -1));
		// Skill index 0 multiplies the plain result without dividing: 9 * 150 = 1350.
		assertEquals("skill on key 1: ds 4 multiplier 150", (20 - 1) / 2 * 150, computeDamage(hero(), true, 20, slime, 0));
		// Clearing the slime's stats[3] keeps its blow from critting, so the enemy case is exactly
		// attack minus the hero's stats[1].
		slime.stats[3] = 0;
		assertEquals("an enemy's blow is attack minus defence", 8 - hero().stats[1], computeDamage(slime, false, 8, hero(), -1));
	}

	@Test
	public void b_critHitsHalfAgainShakesAndFlashes() throws Exception {
		hero().stats[3] = 100;
		world().shakeTicks = 0;
		// A crit adds half in integer arithmetic: 9 * 3 / 2 = 13.
		assertEquals((20 - 1) / 2 * 3 / 2, computeDamage(hero(), true, 20, slime, -1));
		assertEquals(1, slime.attrs[8]);
		assertTrue(world().shakeTicks > 0);
		assertTrue(world().showingFlash);
		// Restored so the later tests in this class deal plain hits again.
		hero().stats[3] = 0;
	}

	@Test
	public void c_blowsVaryByTenPercentOrMiss() {
		int hp = slime.stats[2];
		// attack returns the damage dealt, and the range 9 to 11 allows the ten-percent spread
		// around 10.
		int dealt = slime.attack(10, 0);
		assertTrue(dealt >= 9 && dealt <= 11);
		assertEquals(hp - dealt, slime.stats[2]);
		// An evasion over 100 forces a miss, which returns 0 and leaves HP where the first blow
		// put it.
		slime.stats[4] = 101;
		assertEquals("full evasion misses", 0, slime.attack(10, 0));
		assertEquals(hp - dealt, slime.stats[2]);
		Vector<?> popups = get(slime, "popups");
		// The newest popup is a short array whose index 2 holds 29 for the miss.
		assertEquals("the miss popup set", 29, ((short[]) popups.lastElement())[2]);
		slime.stats[4] = 0;
	}

	/**
	 * Fills World.defaults with one threshold and gives a revived slime a bonus in stats[10]. A
	 * 1000-point blow kills it, and the itemLevel of the newest drop is returned. The first four
	 * defaults are copied back first, so later tests see the original thresholds.
	 */
	static int dropTier(int threshold, int bonus) {
		int[] thresholds = World.defaults.clone();
		java.util.Arrays.fill(World.defaults, threshold);
		slime.revive();
		slime.stats[10] = bonus;
		slime.attack(1000, 0);
		System.arraycopy(thresholds, 0, World.defaults, 0, 4);
		return ((Trigger) world().drops.lastElement()).itemLevel;
	}

	@Test
	public void d_dropTierFollowsTheThresholdsAndTheUnitsBonus() {
		// Threshold 100 puts any roll under every threshold and gives tier 3. Threshold 0 leaves
		// the roll above all of them, so the tier is the bonus less one: 2 - 1 = 1.
		assertEquals("a roll under every threshold: tier 3", 3, dropTier(100, 1));
		assertEquals("over every threshold: the bonus less one", 1, dropTier(0, 2));
		assertEquals("never past 3", 3, dropTier(100, 3));
	}

	@Test
	public void e_levelUpCostsTwiceTheSquareOfLevelPlusTwo() {
		// stats[7] is the level and stats[20] the EXP; for level 1 the cost is 3 * 3 * 2 = 18.
		int level = hero().stats[7];
		int cost = (level + 2) * (level + 2) * 2;
		hero().stats[20] = 0;
		// One point short leaves the level alone; the last point reaches the cost, the level rises
		// and the EXP counter returns to 0.
		hero().addStat(cost - 1, 20);
		assertEquals(level, hero().stats[7]);
		hero().addStat(1, 20);
		assertEquals(level + 1, hero().stats[7]);
		assertEquals(0, hero().stats[20]);
	}

	@Test
	public void f_wallsBlockAndFloorIsFree() {
		// canStandAt takes cell coordinates: the corner and (11, 5) must be walls, and (2, 2) is
		// the hero's start cell.
		assertFalse(world().canStandAt(0, 0));
		assertFalse(world().canStandAt(11, 5));
		assertTrue(world().canStandAt(2, 2));
	}

	@Test
	public void g_aBlockedUnitTurnsToTheHeroBesideIt() {
		byte[] directions = new byte[4];
		// A target 48 units to the right or left must come first in the shuffled directions, as 1
		// or 3, the same codes bytes[8] uses when facing right or left.
		slime.shuffleDirections(directions, slime.attrs[0] + 48, slime.attrs[1]);
		assertEquals("right", 1, directions[0]);
		slime.shuffleDirections(directions, slime.attrs[0] - 48, slime.attrs[1]);
		assertEquals("left", 3, directions[0]);
	}

	@Test
	public void h_hpUnderTheThresholdBecomesThatShareOfMaxHp() {
		slime.revive();
		// Arms the threshold at 50 percent and drops HP to 1. The game loop clears the byte when
		// it handles the event, and HP then equals half of stats[16], for example 50 for a maximum
		// of 100.
		slime.bytes[Unit.HP_THRESHOLD] = 50;
		slime.stats[2] = 1;
		waitFor("the threshold event", 3000, () -> slime.bytes[Unit.HP_THRESHOLD] == 0);
		assertEquals(slime.stats[16] * 50 / 100, slime.stats[2]);
	}
}

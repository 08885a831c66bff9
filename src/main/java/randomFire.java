/*
 * Picks random rows (0 to 6) and directions (0 or 1) for the game.
 */
import java.util.Random;

public class randomFire{
	Random subRand = new Random();

	int subRandom(){
		return Math.abs(subRand.nextInt()%7);
	}
	int subDirect(){
		return Math.abs(subRand.nextInt()%2);
	}
}

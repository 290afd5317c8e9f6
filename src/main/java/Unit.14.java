final class Unit implements Constants, Updatable, Updatable2, Resettable, Clickable
{
	Unit next;
	static int counter;
	int state = -1;
	int id;
	boolean blocked2 = false, active2 = false;
	int[] bounds;
	int[] stats;
	private static int[][] waypoints = new int[6][2];
	private static int cacheMisses;
	
	// Spawns two units at random points where this unit's bounds meet the visible spawn area.
	private void spawnAtOverlap()
	{
		int[] r0 = new int[4];
		int d = MathUtil.scale(Game.scrollSpeed);
		// A zero scale would divide by zero below, so it is forced to 1.
		if(d == 0)
			d = 1;
		if(d > 0)
		{
			r0[0] = Animator.waypoints[0][12] - ((Constants.UNIT_SIZE << 8) / d);
			r0[2] = Animator.waypoints[0][12] + Constants.SCREEN_WIDTH;
		}
		else
		{
			r0[0] = Animator.waypoints[0][12];
			// Here d is negative, so subtracting the term widens the right edge instead of the
			// left.
			r0[2] = Animator.waypoints[0][12] + Constants.SCREEN_WIDTH - ((Constants.UNIT_SIZE << 8) / d);
		}
		r0[1] = Animator.getTop(0);
		r0[3] = r0[1] + Constants.UNIT_SIZE;
			
		int[] r2;
		// Intersection of the spawn area with this unit's bounds, or null when they do not overlap
		if(rectsOverlap((r2 = bounds), r0))
		{
			r2 = new int[4];
			if(bounds[0] > r0[0])
				r2[0] = bounds[0];
			else
				r2[0] = r0[0];
			if(bounds[2] < r0[2])
				r2[2] = bounds[2];
			else
				r2[2] = r0[2];
			if(bounds[1] > r0[1])
				r2[1] = bounds[1];
			else
				r2[1] = r0[1];
			if(bounds[3] < r0[3])
				r2[3] = bounds[3];
			else
				r2[3] = r0[3];
		}
		else
			r2 = null;
		// State 13 spawns over the whole spawn area even when the bounds do not overlap it.
		if(state == 13)
			r2 = r0;
		if(r2 == null)
			return;
		
		for(int l = 0; l < 2; l++)
		{
			// In state 4 the count in stats[15] caps spawning at stats[16], possibly after only
			// one unit.
			if(state == 4 && stats[15] >= stats[16])
				return;
			int cx = MathUtil.randomBetween(r2[0], r2[2]);
			int cy = MathUtil.randomBetween(r2[1], r2[3]);
			Unit u = Unit.createFromData(new int[] {-5, -6, cx, cy, 6, id});
			u.updateState2();
			u.stats[3] = cx - Animator.waypoints[0][12];
			u.stats[4] = Constants.UNIT_SIZE + MathUtil.randomBetween(0, stats[2]);
			if(state == 4)
				stats[15]++;
		}
	}
}

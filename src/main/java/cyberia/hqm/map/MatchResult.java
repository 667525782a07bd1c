/*
 * Collects candidate map positions for a location fix and rejects outliers as each one is added.
 * It reports their average as the result and the largest distance between any two of them as the
 * deviation.
 */
package cyberia.hqm.map;

import android.graphics.PointF;
import android.util.FloatMath;
import android.util.Log;

import java.util.ArrayList;

final class MatchResult {
	private final ArrayList<PointF> possiblePoints = new ArrayList<PointF>();
	private static final String TAG = "MatchResult";
	
	private final boolean inAccurateRect;

	public MatchResult(boolean inAccurateRect) {
		this.inAccurateRect = inAccurateRect;
	}

	public int getPossibleCnt() {
		return possiblePoints.size();
	}

	public PointF outputResult() {
		if (!possiblePoints.isEmpty()) {
			float x = 0, y = 0;
			for (PointF p : possiblePoints) {
				x += p.x;
				y += p.y;
			}
			// Plain average of the kept points, or null when none are kept.
			return new PointF(x / possiblePoints.size(), y / possiblePoints.size());
		}
		return null;
	}

	/**
	 * Returns 0 with fewer than two points.
	 */
	public float getDeviation() {
		float deviation = 0;
		int size = possiblePoints.size();
		if (size > 1) {
			for (int i=0; i<size; ++i) {
				for (int j=i+1; j<size; ++j) {
					float dx = possiblePoints.get(i).x - possiblePoints.get(j).x;
					float dy = possiblePoints.get(i).y - possiblePoints.get(j).y;
					deviation = Math.max(deviation, FloatMath.sqrt(dx*dx+dy*dy));
				}
			}
		}
		return deviation;
	}

	public void importPossiblePoint(PointF p) {
		if (traversalCheck(p)) {
			possiblePoints.add(p);
			Log.i(TAG, "添加可能坐标"+possiblePoints.size() +": " + p.x + ", " + p.y);
		}
	}

	/**
	 * The first two points are always accepted. After that, a new point needs at least half the
	 * kept points (rounded down) to be near it, and it then removes any that are not. For example,
	 * with 3 kept points one match is enough, and the other two are dropped.
	 */
	private boolean traversalCheck(PointF p) {
		if (possiblePoints.size() > 1) {
			int accept_cnt = 0;
			for (PointF sample : possiblePoints) {
				accept_cnt += acceptableWith(p, sample)?1:0;
			}
			Log.d(TAG, "采样接近程度：" + accept_cnt +"/"+ possiblePoints.size());
			if (accept_cnt < possiblePoints.size()/2) {
				return false;
			} else {
				int i = 0;
				do{
					if (acceptableWith(p, possiblePoints.get(i))) {
						i++;
					} else {
						possiblePoints.remove(i);
					}
				} while (i<possiblePoints.size());
				return true;
			}
		} else {
			return true;
		}
	}

	private boolean acceptableWith(PointF p, PointF sample) {
		// Each axis must differ by less than 64 in the accurate area, or less than 224 elsewhere.
		float deviation_limit = inAccurateRect ? 64 : 224;
		return Math.abs(p.x - sample.x) < deviation_limit && Math.abs(p.y - sample.y) < deviation_limit;
	}
}

/*
 * Holds a stage's AI navigation data: numbered areas bounded by a box, cylinder or region; paired
 * joins that link areas along waypoint routes; and obstacles approximated as vertical cylinders.
 * The static judge overloads in Collision do the shape tests that AreaInfo.inArea and getAreaNo
 * use to map a position to an area number. getJoinInfo and isReachable walk the join graph,
 * choosing the next join by fewest hops and then by the nearest route point. The scratch vectors v
 * and result, the checkMap array and the link counters are shared by every AreaInfo and JoinInfo
 * of one instance, so calls into it must not overlap.
 */
package ga2.stage.ai;

import ga2.stage.Stage;
import ga2.stage.StagePartsModel;

import java.util.ArrayList;
import java.util.HashMap;

import raldelin.geom.Cylinder;
import raldelin.geom.Rect3D;
import raldelin.geom.Region3D;
import raldelin.geom.Sphere;
import raldelin.geom.Vector3D;

public class RootInfo {
	Stage stage;

	/**
	 * Stage time of the latest change to areas or joins, stamped by setArea, removeArea, addJoin
	 * and removeJoin.
	 */
	int updateTime;

	private RootInfo() {}
	public RootInfo(Stage stage) {
		this();
		this.stage = stage;
	}

	// 座標の種類ごとにエリアを取得したり、エリア関係を調べる処理側。

	final Vector3D v = new Vector3D();
	/**
	 * Together with v above, this is a scratch vector reused by many methods of this instance and
	 * its inner classes, so a value left in it is overwritten by the next call.
	 */
	final Vector3D result = new Vector3D();

	public static class Collision {
		/**
		 * 当たり判定する
		 * @param o1 Rect3D, Cylinder, Region3D のいずれか
		 * @param o2 Vector3D, Rect3D のいずれか。Region3DにRect3Dを入れた場合は包含しているかどうかの判定となります
		 * @param result
		 * @return 1: 貫通, 0.5f: 包含, 0以上: 接触, -1: 当たってない
		 */
		public static float judge(Object o1, Object o2, Vector3D result) {
			// o1 is tested in the order Rect3D, Cylinder, Region3D. Any other o1 gives -1 and
			// leaves result untouched. An o2 that is not a Vector3D is cast to Rect3D.
			if (o1 instanceof Rect3D) {
				if (o2 instanceof Vector3D) {
					return judge((Rect3D)o1, (Vector3D)o2, result);
				} else {
					return judge((Rect3D)o1, (Rect3D)o2, result);
				}
			} else if (o1 instanceof Cylinder) {
				if (o2 instanceof Vector3D) {
					return judge((Cylinder)o1, (Vector3D)o2, result);
				} else {
					return judge((Cylinder)o1, (Rect3D)o2, result);
				}
			} else if (o1 instanceof Region3D) {
				if (o2 instanceof Vector3D) {
					return judge((Region3D)o1, (Vector3D)o2, result);
				} else {
					return judge((Region3D)o1, (Rect3D)o2, result);
				}
			}
			return -1;
		}

		/**
		 * 立方体と点の当たり判定
		 * @param box
		 * @param point
		 * @param result
		 * @return 1: 当たった, -1: 当たってない
		 */
		public static float judge(Rect3D box, Vector3D point, Vector3D result) {
			// r, s and t are compared with the distance from the centre along x, y and z, so they
			// act as half extents with inclusive bounds. For example, box.x 0 with r 2 and point.x
			// 2 passes the x test.
			if (Math.abs(box.x- point.x) <= box.r &&
				Math.abs(box.y- point.y) <= box.s &&
				Math.abs(box.z- point.z) <= box.t) {
				result.set(point);
				return 1.0f;
			} else {
				return -1.0f;
			}
		}

		/**
		 * 立方体同士の衝突判定
		 * @param box1
		 * @param box2
		 * @param result
		 * @return -1: 当たってない, 0以上: 当たった
		 */
		public static float judge(Rect3D box1, Rect3D box2, Vector3D result) {
			return box1.check(box2, result);
		}

		/**
		 * 範囲と点について包含しているかを判定
		 * @param box
		 * @param point
		 * @param result
		 * @return 0.5f: 包含, -1: 包含していない
		 */
		public static float judge(Region3D box, Vector3D point, Vector3D result) {
			// result is not written here, nor in the Region3D and Rect3D overload.
			return box.contains(point) ? 0.5f : -1;
		}

		/**
		 * 範囲と立方体について包含しているかを判定
		 * @param box1
		 * @param box2
		 * @param result
		 * @return 0.5f: 包含, -1: 包含していない
		 */
		public static float judge(Region3D box1, Rect3D box2, Vector3D result) {
			return box1.contains(box2) ? 0.5f : -1;
		}

		/**
		 * 円柱の中に立方体がめり込んでいるかを判定
		 * @param cylinder
		 * @param box
		 * @param result
		 * @return 貫通しているなら補正力, -1: 貫通していない, 0: 平面的な貫通で補正できない
		 */
		public static float judge(Cylinder cylinder, Rect3D box, Vector3D result) {
			// The base sits at cylinder.y, and the top is raised by box.s. A box whose centre is
			// below the base misses, while one centred up to height + s above the base can still
			// hit.
			if (box.y < cylinder.y) return -1;
			if (box.y- cylinder.y > cylinder.height +box.s) return -1;
			float x = cylinder.x- box.x;
			float y = 0;
			float z = cylinder.z- box.z;
			float r = cylinder.r;
			float inr = cylinder.inr;

			// Only horizontal distance counts, since y is fixed at 0. The box centre must lie in
			// the ring between inr and r, with both bounds inclusive.
			float lensq = x*x+y*y+z*z;
			if (lensq > r*r) return -1;
			if (lensq < inr*inr) return -1;
			float rsq;
			if (x == 0 && z == 0) { // 中心と重なってる場合は補正方向なし
				// This branch is reached only when inr is zero or less, because otherwise a zero
				// distance has already failed the inner-radius test. The function then returns 0.
				result.set(0, 0, 0);
				rsq = 0;
			} else {
				rsq = (float) (1/Math.sqrt(lensq));
				result.set(x*rsq, 0, z*rsq);
			}
			// lensq * rsq equals sqrt(lensq), the horizontal distance, and result is the unit
			// vector from the box toward the axis. For x 3 and z 4, lensq is 25, the function
			// returns 5, and result is (0.6, 0, 0.8).
			return lensq*rsq;
		}

		/**
		 * 円柱の中に点がめり込んでいるかを判定
		 * @param cylinder
		 * @param point
		 * @param result
		 * @return 貫通しているなら補正力, -1: 貫通していない, 0: 平面的な貫通で補正できない（点が中心と重なる場合
		 */
		public static float judge(Cylinder cylinder, Vector3D point, Vector3D result) {
			if (point.y < cylinder.y) return -1;
			// Same as the box overload, except that the top is not raised by any half height.
			if (point.y- cylinder.y > cylinder.height) return -1;
			float x = cylinder.x- point.x;
			float y = 0;
			float z = cylinder.z- point.z;
			float r = cylinder.r;
			float inr = cylinder.inr;

			float lensq = x*x+y*y+z*z;
			if (lensq > r*r) return -1;
			if (lensq < inr*inr) return -1;
			float ray;
			if (x == 0 && z == 0) { // 中心と重なってる場合は補正方向なし
				result.set(0, 0, 0);
				ray = 0;
			} else {
				ray = (float) (1/Math.sqrt(lensq));
				result.set(x*ray, 0, z*ray);
			}
			return lensq*ray;
		}

		/**
		 * 球体と点の当たり判定を行う
		 * @param sphere
		 * @param point
		 * @return 貫通しているなら接触距離, -1: 当たってない
		 */
		public static float judge(Sphere sphere, Vector3D point) {
			float x = sphere.x- point.x;
			float y = sphere.y- point.y;
			float z = sphere.z- point.z;
			float r = sphere.r;

			float lensq = x*x+y*y+z*z;
			// The test is strict, so a point exactly on the surface misses. A hit returns the
			// centre distance: radius 5 with the point 3 away returns 3.
			if (lensq < r*r) return (float)Math.sqrt(lensq);
			return -1;
		}

		/**
		 * 球体同士の当たり判定を行う
		 * @param sphere1
		 * @param sphere2
		 * @return 貫通しているなら接触距離, -1: 当たってない
		 */
		public static float judge(Sphere sphere1, Sphere sphere2) {
			float x = sphere1.x- sphere2.x;
			float y = sphere1.y- sphere2.y;
			float z = sphere1.z- sphere2.z;
			// The radii are summed, so touching spheres miss and overlapping ones return the
			// distance between centres.
			float r = sphere1.r+sphere2.r;

			float lensq = x*x+y*y+z*z;
			if (lensq < r*r) return (float)Math.sqrt(lensq);
			return -1;
		}

	}

	// エリア関係

	final HashMap area = new HashMap<Integer, AreaInfo>();

	/**
	 * linkCount holds the best hop count found so far during a getJoinInfoNo search, and
	 * targetLinkCount holds the latest candidate. Both are shared across every AreaInfo.
	 */
	int linkCount, targetLinkCount;

	public AreaInfo area(int no) {
		return (AreaInfo) area.get(no);
	}

	/**
	 * An existing AreaInfo is reshaped in place, so the joins it holds survive. Otherwise a new
	 * AreaInfo is created and stored.
	 */
	public void setArea(int areaNo, Object limits) {
		AreaInfo info = area(areaNo);

		if (info == null) {
			info = new AreaInfo(areaNo, limits);
		} else {
			info.setArea(limits);
		}
		area.put(areaNo, info);

		updateTime = stage.getTime();
	}

	public void removeArea(int areaNo) {
		AreaInfo info = area(areaNo);
		if (info == null) return;
		// Removes every join of this area together with its partner in the joined area, before the
		// area itself is dropped.
		info.removeJoin(-1);
		area.remove(areaNo);

		updateTime = stage.getTime();
	}

	public int getAreaNo(Rect3D box, int nowArea) {
		v.set(box.x, box.y, box.z);
		return getAreaNo(v, nowArea);
	}

	/**
	 * エリア範囲から指定座標が含まれるエリアナンバーを返す
	 * @param pos
	 * @param nowArea 先に判定するエリア（オブジェクトの現在位置など
	 * @return
	 */
	public int getAreaNo(Vector3D pos, int nowArea) {
		// The current area is tried first, so where areas overlap, an object keeps its present
		// area.
		if (nowArea >= 0         // 現在の座標が設定してある
		&& area(nowArea) != null // 現在の座標は登録されている
		&& area(nowArea).inArea(pos)) { // 現在の座標と重なってる
			return nowArea;
		}

		// Walks area numbers upward from 0, skipping gaps, until area.size() registered areas have
		// been seen. With areas {0, 2, 5}, numbers 0 through 5 are tried and the loop stops after
		// 5.
		for (int i = 0, no = 0; i < area.size();no++) {
			if (area(no) == null) continue;
			if (area(no).inArea(pos)) return no;
			i++;
		}
		return -1;
	}

	/**
	 * エリア同士の移動経路を取得する
	 * @param targetAreaNo
	 * @param selfAreaNo
	 * @param pos 自分の座標
	 * @return
	 */
	public AreaInfo.JoinInfo getJoinInfo(int targetAreaNo, int selfAreaNo, Vector3D pos) {
		// A negative target gives null. A non-negative selfAreaNo must be registered. A negative
		// one means the position lies outside every area, so the target area's joins are searched
		// for the one nearest pos.
		if (targetAreaNo < 0) return null;
		if (selfAreaNo >= 0) {
			return area(selfAreaNo).getJoinInfoNo(targetAreaNo, selfAreaNo, pos);
		} else {
			// 自分の座標がエリア範囲外にあるとき
			return area(targetAreaNo).getJoinInfoNo(selfAreaNo, selfAreaNo, pos);
		}
	}

	/**
	 * エリア同士の移動経路があるか調べる
	 * @param targetAreaNo  目標座標のあるエリアナンバー
	 * @param selfAreaNo 自分の座標のあるエリアナンバー
	 * @return 達する見込みがある場合はtrue
	 */
	public boolean isReachable(int targetAreaNo, int selfAreaNo) {
		// An unregistered self area is treated as unreachable.
		AreaInfo info = area(selfAreaNo);
		if (info != null) {
			return info.isReachable(targetAreaNo);
		} else {
			return false;
		}
	}

	/**
	 * Per-area hop counts for the getJoinInfoNo search, indexed by area number, with -1 meaning
	 * not yet visited. The search therefore covers areas 0 through 19.
	 */
	private final int[] checkMap = new int[20];

	/**
	 * One area's bounds and its outgoing joins. As an inner class, it reads the enclosing area
	 * map, checkMap and scratch vectors.
	 */
	public class AreaInfo {
		/** 自分のエリアナンバー */
		int areaNo;

		private AreaInfo() {}
		public AreaInfo(int areaNo, Object limits) {
			this.areaNo = areaNo;
			setArea(limits);
		}

		/**
		 * エリアの境界となる領域
		 * Rect3D, Cylinder, Region3D
		 */
		public Object areaLimits = null;

		/**
		 * Copies limits into a shape this object owns. A Rect3D is reused when one is already
		 * held, while Cylinder and Region3D are always reallocated. Any other type leaves the
		 * bounds unchanged.
		 */
		public void setArea(Object limits) {
			if (limits instanceof Rect3D) {
				if (!(areaLimits instanceof Rect3D)) areaLimits = new Rect3D();
				((Rect3D)areaLimits).set((Rect3D)limits);
			} else if (limits instanceof Cylinder) {
				areaLimits = new Cylinder();
				((Cylinder)areaLimits).set((Cylinder)limits);
			} else if (limits instanceof Region3D) {
				areaLimits = new Region3D();
				((Region3D)areaLimits).set((Region3D)limits);
			}
		}

		/**
		 * Returns the shared result vector, so callers must copy it before the next call into this
		 * instance. Bounds that are not a Rect3D are read as a Vector3D.
		 */
		public Vector3D getAreaPosition() {
			if (areaLimits instanceof Rect3D) {
				result.set(((Rect3D)areaLimits).x, ((Rect3D)areaLimits).y, ((Rect3D)areaLimits).z);
			} else {
				result.set((Vector3D)areaLimits);
			}

			return result;
		}

		/**
		 * 指定矩形がエリア範囲に入ってるかを判定（おもに自機範囲によって
		 * @param box
		 * @return 入ってればtrue
		 */
		public boolean inArea(Rect3D box) {
			// Any value other than -1 counts, including 0.5 for region containment.
			if (Collision.judge(areaLimits, box, result) != -1) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * 指定座標がエリア範囲に入ってるかを判定（おもに自機座標によって
		 * @param point
		 * @return 範囲の内側ならtrue
		 */
		public boolean inArea(Vector3D point) {
			// Any value of 0 or more counts, so a point on a cylinder's axis (result 0) is inside.
			float rs = Collision.judge(areaLimits, point, result);
			if (rs >= 0) {
				return true;
			} else {
				return false;
			}
		}

		private JoinInfo getJoinInfoNo(int targetAreaNo, int selfAreaNo, Vector3D searchPoint) {
			JoinInfo info = null;
			// The start is a squared length. In the outside branch, only join points closer than
			// about 316 units, the square root of 100000, can be chosen.
			float length = 100000;

			// selfAreaNo < 0 のときは searchPoint は自分の位置
			if (selfAreaNo < 0) {
				for (int i = 0; i < join.size(); i++) {
					if (join(i).getLinkPointSize() > 0) {
						// Each join is measured by its first waypoint. A join without points,
						// being the partner side created by addJoin, is measured by its partner's
						// last point instead.
						Vector3D.velocity(searchPoint, join(i).getJoinPointInfo(0).point, v);
					} else {
						Vector3D.velocity(searchPoint, join(i).link.getJoinPointInfo(join(i).link.getLinkPointSize()-1).point, v);
					}
					float len = v.lengthSq();

					if (len < length) {
						length = len;
						info = join(i);
					}
				}

				return info;
			}

			// Clears all 20 entries before each search.
			linkCount = checkMap.length;
			for (int i = 0; i < linkCount; i++) {
				checkMap[i] = -1;
			}

			// 100 serves as the unreachable count. Seeding this area with 99 means a join is taken
			// only if its hop count stays below 100.
			linkCount = 100;
			checkMap[selfAreaNo] = linkCount-1;

			for (int i = 0; i < join.size(); i++) {
				targetLinkCount = join(i).getTargetLinkCount(targetAreaNo, selfAreaNo, selfAreaNo, 100);

				if (targetLinkCount <= checkMap[selfAreaNo]) {

					if (join(i).getLinkPointSize() > 0) {
						Vector3D.velocity(searchPoint, join(i).getJoinPointInfo(0).point, v);
					} else {
						Vector3D.velocity(searchPoint, join(i).link.getJoinPointInfo(join(i).link.getLinkPointSize()-1).point, v);
					}
					float len = v.lengthSq();

					// Fewer hops win, and a tie goes to the nearer start point. Each win lowers
					// checkMap[selfAreaNo], so later joins must match or beat it.
					if (targetLinkCount < checkMap[selfAreaNo] ||
					   (targetLinkCount == checkMap[selfAreaNo] && len < length)) {
						length = len;
						linkCount = targetLinkCount;
						checkMap[selfAreaNo] = linkCount;
						info = join(i);
					}
				}
			}
			return info;
		}

		/**
		 * エリア同士の移動経路情報
		 */
		private final ArrayList join = new ArrayList();

		public JoinInfo join(int no) {
			return (JoinInfo) join.get(no);
		}

		public JoinInfo addJoin(int joinAreaNo, Vector3D fromPoint, Vector3D toPoint) {
			return addJoin(joinAreaNo, fromPoint, toPoint, false);
		}

		public JoinInfo addJoin(int joinAreaNo, Vector3D fromPoint, Vector3D toPoint, boolean moveJump) {
			// If the joined area is not registered, nothing is added and null is returned.
			AreaInfo area = area(joinAreaNo);
			if (area == null) return null;

			// base, in this area, carries the route. Its partner link in the joined area has no
			// points and reaches the route through base.
			JoinInfo base = new JoinInfo();
			JoinInfo link = new JoinInfo();

			base.joinAreaNo = joinAreaNo;
			link.joinAreaNo = this.areaNo;

			base.link = link;
			link.link = base;

			base.setLinkPoint(fromPoint, toPoint, moveJump);
			link.linkPoint = null;

			join.add(base);
			area.join.add(link);

			updateTime = stage.getTime();
			return base;
		}

		/**
		 * 設定エリアとの移動経路情報を削除する
		 * @param toArea 削除するリンクエリア（-1: 全て削除
		 * @return
		 */
		public boolean removeJoin(int toArea) {
			// The i-- keeps the element that slides into the freed slot. The joined area must
			// still be registered so its partner can be removed.
			for (int i = 0; i < join.size(); i++) {
				JoinInfo info = (JoinInfo) join.get(i);
				if (toArea < 0 || info.joinAreaNo == toArea) {
					area(info.joinAreaNo).join.remove(info.link);
					join.remove(i--);
				}
			}
			if (toArea < 0) join.clear();
			updateTime = stage.getTime();
			return true;
		}

		/**
		 * エリア同士の到達可能判定
		 * @param targetAreaNo 到達したいエリア
		 * @return 到達できるならtrue
		 */
		public boolean isReachable(int targetAreaNo) {
			// Depth-first search. Each first hop restarts the visited list with this area and that
			// hop's area. The final hop must pass isLink, so a join whose partner is one-way does
			// not count as reaching the target.
			ArrayList checkedArea = new ArrayList();
			for (int i = 0; i < join.size(); i++) {
				checkedArea.clear();
				checkedArea.add(areaNo);
				JoinInfo info = (JoinInfo) join.get(i);
				if (info.isLink(targetAreaNo)) return true;

				checkedArea.add(info.joinAreaNo);
				AreaInfo a = area(info.joinAreaNo);
				if (a != null) {
					if (a.isReachable(targetAreaNo, checkedArea)) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * The visited list is shared through the recursion, so each area is expanded at most once
		 * per first hop and cycles end.
		 */
		private boolean isReachable(int targetAreaNo, ArrayList checkedArea) {
			for (int i = 0; i < join.size(); i++) {
				JoinInfo info = (JoinInfo) join.get(i);
				if (info.isLink(targetAreaNo)) return true;

				if (!checkedArea.contains(info.joinAreaNo)) {
					checkedArea.add(info.joinAreaNo);
					AreaInfo a = area(info.joinAreaNo);
					if (a != null) {
						if (a.isReachable(targetAreaNo, checkedArea)) {
							return true;
						}
					}
				}
			}
			return false;
		}

		/**
		 * One direction of a connection between two areas. Its partner in the other area is
		 * reached through link.
		 */
		public class JoinInfo {
			/** 移動できるエリアナンバー */
			int joinAreaNo;

			/** このエリアから接続エリアまでの片道移動のみ */
			boolean oneWay = false;

			/** 対となる移動方法と到達点 */
			JoinInfo link;

			/* 経由点群 */
			private ArrayList linkPoint;

			/**
			 * 接続エリアへの移動経路の始点と終点を設定する
			 * @param fromPoint このエリアから最初に移動する点
			 * @param toPoint 接続エリアで到達する点
			 * @param moveJump 始点からジャンプで移動するか
			 */
			public void setLinkPoint(Vector3D fromPoint, Vector3D toPoint, boolean moveJump) {
				// fromPoint sits at index 0 and toPoint last. getJoinInfoNo reads both ends.
				if (linkPoint == null) linkPoint = new ArrayList();
				linkPoint.add(new JoinPointInfo(fromPoint, moveJump));
				linkPoint.add(new JoinPointInfo(toPoint, false));
			}

			public JoinInfo addLinkPoint(Vector3D point, boolean moveJump) {
				// Inserts before the last point, so toPoint stays last: [from, to] plus p gives
				// [from, p, to]. The list must already exist, which is true of the join returned
				// by addJoin.
				linkPoint.add(linkPoint.size()-1, new JoinPointInfo(point, moveJump));
				return this;
			}

			/**
			 * Marks this side. isLink and the hop search test the partner's flag.
			 */
			public JoinInfo oneWay() {
				oneWay = true;
				return this;
			}

			public boolean isOneWay() {
				return oneWay;
			}

			/**
			 * True only when this join leads to the target and its partner is not marked one-way.
			 */
			public boolean isLink(int targetAreaNo) {
				if (joinAreaNo == targetAreaNo &&
					!link.isOneWay()) {
					return true;
				}
				return false;
			}

			/* 目標エリアまでの経由数を調べる */
			private int getTargetLinkCount(int targetAreaNo, int selfAreaNo, int fromAreaNo, int joinCount) {
				if (isLink(targetAreaNo)) { // 目標のエリアなら
					checkMap[targetAreaNo] = 0;
					return 1;
				}

				if (checkMap[selfAreaNo] < 0) {
					checkMap[selfAreaNo] = joinCount;
				}

				// A joined area whose count has already reached the current best returns that
				// count plus one, so it cannot win.
				if (checkMap[joinAreaNo] >= linkCount) {
					return checkMap[joinAreaNo]+1;
				}

				// Callers pass 100 as joinCount, so a one-way partner yields 100, which never
				// passes the 99 threshold in getJoinInfoNo.
				if (link.isOneWay()) { // 片道なら
					return joinCount;
				}

				// A joined area already counted at no more than joinCount reuses its cached count.
				if (checkMap[joinAreaNo] >= 0 &&
					checkMap[joinAreaNo] <= joinCount) {
					return checkMap[joinAreaNo]+1;
				}

				AreaInfo area = area(joinAreaNo);
				// Expands the joined area's joins whose partners are not one-way, keeping the
				// smallest returned count in checkMap[joinAreaNo].
				for (int i = 0; i < area.join.size(); i++) {
					if (area.join(i).link.isOneWay()) continue;

					if (checkMap[area.join(i).joinAreaNo] < 0 ||
						checkMap[area.join(i).joinAreaNo] <= joinCount) {

						joinCount = area.join(i).getTargetLinkCount(targetAreaNo, joinAreaNo, selfAreaNo, 100);
						if (joinCount < checkMap[joinAreaNo]) {
							checkMap[joinAreaNo] = joinCount;
						}
					}
				}

				return checkMap[joinAreaNo]+1;
			}

			public int getLinkPointSize() {
				if (linkPoint == null) return 0;
				return linkPoint.size();
			}

			public JoinPointInfo getJoinPointInfo(int no) {
				return (JoinPointInfo) linkPoint.get(no);
			}

			public class JoinPointInfo {
				/**
				 * Holds a copy of the given point, so later changes to the caller's vector do not
				 * move the waypoint.
				 */
				final public Vector3D point = new Vector3D();

				public boolean moveJump;

				JoinPointInfo(Vector3D point, boolean moveJump) {
					this.point.set(point);
					this.moveJump = moveJump;
				}
			}
		}
	}

	// AI障害物処理

	private final ArrayList obstacle = new ArrayList();

	/**
	 * Returns the live list, so changes made to it change this instance's obstacles.
	 */
	public ArrayList getObstacleInfo() {
		return obstacle;
	}

	public ObstacleInfo getObstacleInfo(int no) {
		return (ObstacleInfo)obstacle.get(no);
	}

	/**
	 * An obstacle approximated as a vertical cylinder. It is built from a plain box or from a
	 * stage part's envbox offset by the part's position.
	 */
	public class ObstacleInfo {
		StagePartsModel parts;

		final Cylinder cylinder = new Cylinder();

		ObstacleInfo(Rect3D obstracle) {
			set(obstracle);
		}

		ObstacleInfo(StagePartsModel parts) {
			this(parts.envbox);
			this.parts = parts;
			// The part's envbox is taken relative to parts.pos, so the position is added to move
			// the cylinder into stage coordinates.
			cylinder.x += this.parts.pos.x;
			cylinder.y += this.parts.pos.y;
			cylinder.z += this.parts.pos.z;
		}

		/**
		 * The radius is (r + t) * 0.7 and the height is s. For r 2 and t 2, the radius is 2.8.
		 */
		private void set(Rect3D obstacle) {
			this.cylinder.set(obstacle.x, obstacle.y, obstacle.z,
			(obstacle.r+obstacle.t)*0.7f, obstacle.s);
		}

		/**
		 * Rebuilds the cylinder from the part's current envbox and position. Obstacles built from
		 * a bare Rect3D are left as they are.
		 */
		void update() {
			if (parts != null) {
				set(parts.envbox);
				cylinder.x += parts.pos.x;
				cylinder.y += parts.pos.y;
				cylinder.z += parts.pos.z;
			}
		}

		/**
		 * py is ignored, so the test compares circles in the x/z plane with a strict bound. A
		 * cylinder radius 1 and pr 0.5 at distance exactly 1.5 do not collide.
		 */
		public boolean collision(float px, float py, float pz, float pr) {
			float x = cylinder.x- px;
			float z = cylinder.z- pz;
			float r = cylinder.r+pr;

			float length = x*x+z*z;

			if (length < r*r) return true;
			return false;
		}

		public boolean collision(Vector3D v, float r) {
			return collision(v.x, v.y, v.z, r);
		}

		public boolean collision(Rect3D box) {
			// Uses the same radius approximation as set.
			return collision(box.x, box.y, box.z, (box.r+box.t)*0.7f);
		}

		public boolean collision(Sphere s) {
			return collision(s.x, s.y, s.z, s.r);
		}
	}

	public void addObstacle(StagePartsModel parts) {
		ObstacleInfo info = new ObstacleInfo(parts);
		obstacle.add(info);
	}

	public void addObstacle(Rect3D obstracle) {
		ObstacleInfo info = new ObstacleInfo(obstracle);
		obstacle.add(info);
	}

	public void removeObstacle(ObstacleInfo info) {
		obstacle.remove(info);
	}

	public void removeObstacle(String pname) {
		if (pname == null) return;
		// Looks the part up by name on the stage. A null result is ignored by the next overload.
		removeObstacle(stage.getStageParts(pname));
	}
	/**
	 * Compares parts by identity and removes only the first match.
	 */
	public void removeObstacle(StagePartsModel m) {
		if (m == null) return;
		for (int i = 0; i < obstacle.size(); i++) {
			ObstacleInfo info = getObstacleInfo(i);
			if (m == info.parts) {
				removeObstacle(info);
				break;
			}
		}
	}
}

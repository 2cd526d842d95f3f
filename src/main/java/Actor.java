import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Actor extends GameHelper {


	public int posX, posY;
	public int height; // height above the ground, used by flying characters and effects
	public int width, boxHeight, boxDepth; // bounding box dimensions in world coordinates
	public int pendingDamage, lastDamage; // damage still to be applied and the last amount applied
	public int pushDir; // direction in which a hit pushes this actor, -1 for none
	public boolean nearby; // set when an attack happened close to this character

	// the following fields are only used for effect actors
	public int color; // colour of ray effects
	public int effectAnchor; // anchor used when drawing the effect
	private int effectFlags; // transform used when drawing the effect

	// the following are used by all actor types
	public int kind; // 0 character, 1 level object, 2 effect
	public int frameSet; // index in 'charFrames' and 'charMoves' used by a character
	public int action; // character, object or effect type
	public int animIndex; // current animation (row in 'charMoves' for 'frameSet')
	private int animStep; // current step of the animation
	public static int keyPressed; // last key pressed by the player, not yet consumed

	private int[] path; // waypoints as x,y pairs
	private int waitCount;
	private int pathIndex;

	public int inventory[]; // ammunition per weapon type
	public int weaponType; // the selected weapon

	public static int[] itemGain = {
			1, 2, 0, 15, 10, 5
	}; // ammunition gained from a pickup, per weapon type

	public static int[] weaponDamage = {
			1, 4, 1, 2, 3, 5
	}; // damage dealt per weapon type

	public static int[] chargeTable = {
			1, 7, 2, 2, 2, 3
	}; // delay between two shots, per weapon type

	public static int[] rangeTable = {
			10,
			60,
			80,
			150,
			150,
			150
	}; // range per weapon type

	public static int speedPercent = 100; // scales the shot delay of characters other than type 0

	private static int wallMargin = 10; // hit margin of weapon type 1

	private int actionTimer;

	public int health;
	public static int[] maxHealth; // starting health per character type

	public int energy;
	public int maxEnergy = 10; // the energy every player starts with

	// object left behind when a character of that type dies, -1 for none
	private static int[] deathEffectIds = {
			26,
			26,
			-1,
			-1,
			-1,
			-1,
			-1
	};

	private int cooldown; // ticks during which a dropped item is hidden and cannot be collected

	public boolean finished;

	public static Actor[][] layers; // actors of the level, grouped by layer
	public static Actor player;
	public static boolean debugBoxes = false; // draw bounding boxes instead of images

	public final void spawnCharacter(int cx, int cy, int characterType, int characterSetId) {
		this.finished = false;
		this.kind = 0;
		this.action = characterType;
		this.posX = cx;
		this.posY = cy;
		this.frameSet = characterSetId;
		this.animIndex = 0;
		this.animStep = 0;
		int cFrame = charMoves[frameSet][animIndex][animStep * 3];
		// Frame numbers at or past the frame count select the mirrored copy of a frame. With 5
		// frames the row length is 51, 51 / 10 = 5, so frame 7 uses the box of frame 2.
		if (cFrame >= charFrames[frameSet].length / 10) {
			cFrame -= charFrames[frameSet].length / 10;
		}
		// setup bbox for the character based on current animation frame
		this.width = charFrames[frameSet][3 + cFrame * 10];
		this.boxHeight = charFrames[frameSet][5 + cFrame * 10];
		this.boxDepth = charFrames[frameSet][6 + cFrame * 10];
		this.actionTimer = 0;
		this.weaponType = 0;
		this.pushDir = -1;
		health = maxHealth[characterType];

		// Only type 0 gets an inventory and energy.
		if (characterType == 0) {
			// starting weapon set of the player
			weaponType = 2;
			inventory = new int[6];
			for (int i = 0; i < inventory.length; i++) {
				inventory[i] = 0;
			}
			energy = 10;
		}
		if (characterType == 6) {
			// Type 6 flies 36 above the ground.
			this.height = 36;
		} else {
			this.height = 0;
		}
		nearby = false;
	}

	public final void spawnObject(int cx, int cy, int cAct) {
		finished = false;
		kind = 1;
		action = cAct;
		posX = cx;
		posY = cy;
		width = objectInfo[cAct][3];
		boxHeight = objectInfo[cAct][5];

		boxDepth = objectInfo[cAct][6];
		cooldown = 0;
		pushDir = -1;
	}

	public final void spawnEffect(int cx, int cy, int h, int cAct) {
		finished = false;
		kind = 2;
		posX = cx;
		posY = cy;
		height = h;
		action = cAct;
		width = 0;
		boxHeight = 0;
		boxDepth = 0;
		effectFlags = 0;
		// Effects 7 to 9, and 12 and above except the ray 20, shake the screen.
		if (action == 7 || action == 8 || action == 9 || (action >= 12 && action != 20)) {
			GameHelper.shakeScreen();
		}

		if (action == 7 || action == 12 || action == 15) {
			GameHelper.stopAll();
			GameHelper.playSound(8);
		}
	}

	/**
	 * Level objects have no per-tick update; they change only in advance().
	 */
	public final void tick() {
		if (kind == 0) {
			updateBehavior();
		} else if (kind == 2) {
			updateState();
		}
	}

	public final void advance() {
		if (kind == 2) {
			// step through the frames of multi-part effects
			if (action == 12) {
				action = 13;
			} else if (action == 13) {
				action = 100;
			} else if (action == 100) {
				action = 14;
			} else if (action == 15) {
				action = 16;
			} else if (action == 16) {
				action = 101;
			} else if (action == 101) {
				action = 102;
			} else if (action == 102) {
				action = 17;
			} else if (action == 3) {
				action = 4;
			} else if (action >= 5 && action <= 9) {
				// animated by updateState()
			} else {
				this.finished = true;
			}

			// The heavier effects keep shaking the screen on every step.
			if (!finished && (action == 7 || action == 8 || action == 9 || (action >= 12 && action != 20))) {
				GameHelper.shakeScreen();
			}

		} else if (kind == 0) {
			// apply damage to this character
			if (pendingDamage > 0 && Game.endCounter < 0) {
				lastDamage = pendingDamage;
				// Energy absorbs damage first. Energy 10 and damage 4 leave energy 6 with health
				// untouched. Energy 3 and damage 5 leave energy 0 and take 2 from health. Energy 4
				// and damage 4 empty energy and leave health untouched. In modes 1 and 2 health is
				// never reduced.
				if (energy > pendingDamage) {
					// energy absorbs the whole damage
					if (Game.mode != 2 && Game.mode != 1) {
						energy = energy - pendingDamage;
					}
					pendingDamage = 0;
					if (player == this) {
						Game.hudTimeDirty = true;
					}

				} else {
					// energy absorbs part of the damage
					if (Game.mode != 2 && Game.mode != 1) {
						pendingDamage = pendingDamage - energy;
					}
					if (player == this && energy > 0) {
						Game.hudTimeDirty = true;
					}
					energy = 0;
				}

				if (player == this && pendingDamage > 0) {
					Game.hudHealthDirty = true;
				}
				if (Game.mode != 2 && Game.mode != 1) {
					health = Math.max(health - pendingDamage, 0); // the rest is taken from health
				}
				if (player.health <= 0 && player.health > -60) {
					// the player has died
					Game.selectedItem = 7;
					Game.menuIndex = 0;
					Game.mode = 1;
					if (player.health > -60) {
						player.health = 100;
					}
					System.out.println(
							"[DEBUG] Actor.keyPressed = FIRE ? " + (keyPressed == Canvas.FIRE ? "true"
									: "false"));
				}
				pendingDamage = 0;
				return;
			}
		} else if (kind == 1) {
			if (cooldown > 0) {
				cooldown--;
			}
			if (health > 0) {
				health--;
			}

			if (action >= 42 && action <= 44) {
				action = 42 + GameHelper.random(3);
			}

			if (action == 28 || action == 29) { // two-frame animation
				// The two frames alternate every 4 frames, and Math.abs keeps the result at 0 or 1
				// when frameCount is negative.
				action = 28 + Math.abs((GameHelper.ticks / 4) % 2);
			} else if (action == 36 || action == 37) { // two-frame animation
				action = 36 + Math.abs((GameHelper.ticks / 4) % 2);
			} else if (action == 62 || action == 61) {
				// Objects 61 and 62 pick their form from their own y and from how close the
				// player's top is vertically.
				if (posY > 40) {
					action = 62;
				} else if (Math.abs(player.posY - player.boxHeight - posY) < 30) {
					action = 61;
				} else {
					action = 62;
				}
			} else if (pendingDamage >= 4 && action != objectInfo[action][7] && health <= 0) {
				// an object hit hard enough turns into its destroyed form
				if (objectInfo[action][7] < 0) {
					this.finished = true;

				} else {
					int nextForm = objectInfo[action][7];
					if (nextForm == 48 && pushDir == 2) {
						nextForm++;
					}
					spawnObject(this.posX, this.posY, nextForm);
					// The new form has to wait another 2 advances before it can change again.
					health = 2;
					if (action < 29) {
						// replace this actor with a fresh one of the new type
						this.finished = true;
						Actor effect = new Actor();
						effect.spawnObject(this.posX, this.posY, action);
						Game.addToLayer(effect, 0);
					} else if (action == 48 && pushDir == 2) {
						action++;
					}
					pushDir = -1;
				}
			}
			pendingDamage = 0;
		}
	}

	/** true for character types other than 0 and 1 */
	public static final boolean isFighter(int frameSet) {
		if (frameSet != 0 && frameSet != 1) {
			return true;
		} else {
			return false;
		}
	}

	/** performs character movement/AI control and animation/direction change */
	private void updateBehavior() {
		// actionTimer counts ticks since the last shot.
		actionTimer++;

		int newAnim = -1;
		int dir = -1;
		// Example: animIndex 14 gives group 12 and direction 2.
		int curAnim = animIndex - (animIndex % 4); // animations come in groups of four directions
		boolean refire = false;
		boolean altFire = false;

		// Only the player is steered by keys, and only before the end count starts.
		if (this == Game.player && Game.endCounter < 0) {
			switch (keyPressed) {
				case Canvas.UP: // up
					dir = 1;
					break;
				case Canvas.LEFT: // left
					dir = 0;
					break;
				case Canvas.RIGHT: // right
					dir = 2;
					break;
				case Canvas.DOWN: // down
					dir = 3;
					break;
				case Canvas.FIRE: // fire
					Game.clearBonus = 0;
					refire = true;
					break;
				case Canvas.KEY_NUM3: // alternate fire
					if (inventory[1] > 0) {
						refire = true;
						altFire = true;
						Game.clearBonus = 0;
					}
					break;
				case Canvas.KEY_NUM7: // switch weapon
					weaponType++;
					// This cycles to the next weapon with ammunition, wrapping to weapon 2, which
					// needs none.
					while (weaponType < inventory.length && inventory[weaponType] <= 0) {
						weaponType++;
					}
					if (weaponType >= inventory.length) {
						weaponType = 2;
					}

					// The key is cleared so one press switches only once.
					keyPressed = 0;
					Game.hudStatsDirty = true;
					break;
				case Canvas.KEY_NUM9: // duck
					if (curAnim == 12 || curAnim == 0 || curAnim == 8) {
						newAnim = 16 + animIndex % 4;
					} else if (curAnim == 24 || curAnim == 28) {
						newAnim = 20 + animIndex % 4;
					}
					keyPressed = 0;
					break;
				default:
					break;
			}
		} else if (isFighter(action) && GameHelper.random(maxHealth[action]) >= health) {
			// a hurt character may be stunned for this tick
			if (health > 0) {
				// The value -2 stops the idle and firing choices below, which only react to -1.
				// Type 6 may still turn through the direction it chose.
				newAnim = -2;
				if (action == 6) {
					int[] ai = chooseMove();
					dir = ai[0];
					refire = ai[1] != 0;

				}
				if (pushDir < 0) {
					Actor effect = new Actor();
					if (GameHelper.random(2) == 1) {
						effect.spawnEffect(posX + width / 2, posY + 1, boxDepth / 2 + boxHeight / 2, 10);
					} else {
						effect.spawnEffect(posX + width / 2, posY + 1, boxDepth / 2 + boxHeight / 2, 11);
					}
					effect.effectAnchor = Graphics.HCENTER | Graphics.VCENTER;
					Game.addToLayer(effect, 2);
				}
			}
		} else if (Game.endCounter < 0) {
			// AI
			int[] ai = chooseMove();
			dir = ai[0];
			refire = ai[1] != 0;
		}

		if (dir >= 0) {
			if (curAnim == 12 || curAnim == 0 || curAnim == 8) {
				// The injured walk is used at half health or less, if the frame set defines group
				// 8.
				if (health <= maxHealth[this.action] / 2 && charMoves[frameSet].length > 8
						&& charMoves[frameSet][8] != null) {
					newAnim = 8 + dir; // injured
				} else {
					newAnim = 0 + dir;
				}
			} else if (curAnim == 24 || curAnim == 28) {
				newAnim = 24 + dir;
			}
		}

		int heading = animIndex % 4;
		if (health <= 0) {
			newAnim = 4;
			// The death effect is spawned only when entering animation 4.
			if (animIndex != 4) {
				Actor effect = new Actor();
				if (this.action == 2) {
					effect.spawnEffect(posX + width / 2, posY, (boxDepth + boxHeight) / 2, 15);
				} else {
					effect.spawnEffect(posX + width / 2, posY, (boxDepth + boxHeight) / 2, 12);
				}
				effect.effectAnchor = Graphics.HCENTER | Graphics.VCENTER;
				Game.addToLayer(effect, 2);
			}

			// without a dying animation the character is removed at once
			if (4 >= charMoves[frameSet].length || charMoves[frameSet][4] == null
					|| charMoves[frameSet][4].length <= 0) {
				onDeath();
				return;
			}
		}

		// Dying and ducking animations cannot be interrupted by input.
		if (curAnim == 4 || curAnim == 20 || curAnim == 16) {
			newAnim = animIndex;
		} else if (curAnim == 12 && newAnim < 0 && animStep > 0 && (animStep < 3 || !refire)) {
			// let a started animation play on
			newAnim = animIndex;
		}

		if (newAnim == -1 && !refire && (curAnim == 0 || curAnim == 8)) {
			newAnim = 12 + heading;
		}
		// Only frame sets 0 and 1 restart the firing animation once the delay has passed.
		if (newAnim == -1 && refire && frameSet <= 1 && curAnim == 12) {
			int maxDelay = chargeTable[weaponType];
			if (action != 0) {
				maxDelay *= (speedPercent / 100);
			}

			// A negative timer also counts as ready.
			if (actionTimer < 0 || actionTimer > maxDelay) { // ready to fire
				newAnim = 12 + heading;
				if (animStep != 0) {
					animStep = 1;
				}
			}
		}

		if (newAnim >= charMoves[frameSet].length) { // has no animation for that
			newAnim = -1;
		}

		// At the last step, getting up and firing return to standing, and ducking down continues
		// in group 24.
		if (newAnim == animIndex && (animStep == charMoves[frameSet][animIndex].length / 3 - 1)) {
			// reached the last step of the animation
			if (curAnim == 20 || curAnim == 12) {
				newAnim = 12 + heading;
			} else if (curAnim == 16) {
				newAnim = 24 + heading;
			}
		}

		// Only character types 0 to 2 are moved by pushes.
		if (action >= 3) {
			pushDir = -1;
		}

		if (newAnim >= 0 || pushDir >= 0) {
			// first see where the new position and size would be
			int cx = posX, cy = posY;
			int cf = 0, fa = 0; // step and frame
			if (newAnim == animIndex) { // same animation, go to the next step
				cf = animStep + 1;
				if (cf >= charMoves[frameSet][animIndex].length / 3) {
					cf = 0;
					if (curAnim == 4) { // dying animation has ended
						onDeath();
						return;
					}
				}
				cx += charMoves[frameSet][animIndex][cf * 3 + 1];
				cy += charMoves[frameSet][animIndex][cf * 3 + 2];
			} else if (newAnim >= 0) {
				// keep the centre of the box when switching to the first frame of the new animation
				fa = charMoves[frameSet][animIndex][animStep * 3];
				if (fa >= charFrames[frameSet].length / 10) {
					fa -= charFrames[frameSet].length / 10;
				}
				int ow = charFrames[frameSet][3 + fa * 10];
				int oh = charFrames[frameSet][5 + fa * 10];

				cf = 0;
				fa = charMoves[frameSet][newAnim][cf * 3];
				if (fa >= charFrames[frameSet].length / 10) {
					fa -= charFrames[frameSet].length / 10;
				}
				int nw = charFrames[frameSet][3 + fa * 10];
				int nh = charFrames[frameSet][5 + fa * 10];
				// This keeps the box centred when the frame size changes. Going from width 20 to
				// 16 moves x right by 2. Going from height 30 to 40 moves the bottom down by 5, so
				// the top rises by 5.
				cx += (ow - nw) / 2;
				cy -= (oh - nh) / 2;

			} else { // only a push, keep the current animation and step
				newAnim = animIndex;
				cf = animStep;
			}

			if (pushDir >= 0) {
				// A push moves the character by the last damage, capped at 5 pixels.
				int eff = Math.min(lastDamage, 5);
				switch (pushDir) {
					case 0:
						cx -= eff;
						break;
					case 1:
						cy -= eff;
						break;
					case 2:
						cx += eff;
						break;
					case 3:
						cy += eff;
						break;
					default:
						break;
				}
				pushDir = -1;
			}

			// try to move to the new position
			fa = charMoves[frameSet][newAnim][cf * 3];
			if (fa >= charFrames[frameSet].length / 10) {
				fa -= charFrames[frameSet].length / 10;
			}
			// The new frame's box must be free at the new position, and type 6 always passes.
			if (tryMove(cx, cy, charFrames[frameSet][3 + fa * 10], charFrames[frameSet][5 + fa * 10], false)) {
				animIndex = newAnim;
				animStep = cf;
				boxDepth = charFrames[frameSet][6 + fa * 10];
				// character type 3 leaves a trail every 3 pixels
				if (action == 3 && !Game.plainBackground && (posX % 3) == 0) {
					int facing = animIndex % 4;
					int smokeX;
					if (facing == 0) {
						smokeX = posX + 3 + 3 - 1;
					} else {
						smokeX = posX + 37;
					}
					smokeX -= smokeX % 3;
					Actor obj = new Actor();
					obj.spawnObject(smokeX, posY, 24);
					Game.addToLayer(obj, 0);
					obj = new Actor();
					obj.spawnObject(smokeX, posY - 14, 24);
					Game.addToLayer(obj, 0);
				}
			} else if (health <= 0) { // dying characters change frame without the collision test
				animIndex = newAnim;
				animStep = cf;
				posX = cx;
				posY = cy;
				width = charFrames[frameSet][3 + fa * 10];
				boxHeight = charFrames[frameSet][5 + fa * 10];
				boxDepth = charFrames[frameSet][6 + fa * 10];
			} else {
				// blocked: a ducking character reverses its animation
				if (animIndex == newAnim) {
					if ((animIndex - (animIndex % 4)) == 20) {
						animIndex = 16 + (animIndex % 4);
						// The reverse animation plays the same frames backwards, so the step is
						// mirrored. With 5 steps, step 1 becomes step 3.
						animStep = charMoves[frameSet][animIndex].length / 3 - animStep - 1;
					} else if ((animIndex - (animIndex % 4)) == 16) {
						animIndex = 20 + (animIndex % 4);

						animStep = charMoves[frameSet][animIndex].length / 3 - animStep - 1;
					}
				}
			}
		}

		// fire if requested and the delay has passed
		if (refire) {
			int maxDelay = chargeTable[weaponType];
			if (action != 0) {
				maxDelay *= (speedPercent / 100);
			}

			if ((actionTimer < 0 || actionTimer > maxDelay)) {
				int[] atkBox = getAttackBox(animIndex, animStep);
				if (atkBox != null) {
					// Alternate fire borrows weapon 1 for this shot only. weaponType is restored
					// after the shot, or at once when the shot cannot be fired.
					int oldWeapon = weaponType;
					if (this == player) {
						if (altFire) {
							weaponType = 1;
						}
						// Weapon 2 fires even with nothing in stock.
						if (weaponType != 2 && inventory[weaponType] == 0) {
							weaponType = oldWeapon;
							return;
						}
						inventory[weaponType]--; // consume
					}
					if (this == player) {
						Game.hudStatsDirty = true;
					}
					actionTimer = 0;

					findCollider(atkBox, false);
					markNearby(atkBox[0], atkBox[1]);

					if (action == 5) {
						// second shot from an offset position
						atkBox[0] += 26;
						findCollider(atkBox, false);
					}

					weaponType = oldWeapon;

					// if out of ammunition, switch to the best weapon still loaded
					if (this == player && weaponType != 2 && inventory[weaponType] <= 0) {
						weaponType = 5;
						while (weaponType > 2 && inventory[weaponType] <= 0) {
							weaponType--;
						}
					}
				}
			}
		}
	}

	private int[] getAttackBox(int anim, int step) {
		int atkFrame = charMoves[frameSet][anim][step * 3];
		int attackX, attackDir, attackHeight;
		if (atkFrame >= charFrames[frameSet].length / 10) {
			atkFrame -= charFrames[frameSet].length / 10;
			// For a mirrored frame, the attack offset is measured from the right edge, and left
			// and right are swapped.
			attackX = posX + width - 1 - charFrames[frameSet][7 + atkFrame * 10]; // flipped
			attackDir = charFrames[frameSet][10 + atkFrame * 10];
			if (attackDir == 0) {
				attackDir = 2;
			} else if (attackDir == 2) {
				attackDir = 0;
			}
		} else {
			attackX = posX + charFrames[frameSet][7 + atkFrame * 10];
			attackDir = charFrames[frameSet][10 + atkFrame * 10];
		}
		attackHeight = charFrames[frameSet][8 + atkFrame * 10];
		int attackY = posY - charFrames[frameSet][9 + atkFrame * 10];
		// The box holds x, y, the shot's height above the ground, and the direction: 0 left, 1 up,
		// 2 right, 3 down.
		int attackBox[] = {
				attackX, attackY, attackHeight, attackDir
		};
		// A negative direction means the frame has no attack.
		if (attackDir >= 0) {
			return attackBox;
		}
		return null;
	}

	private void onDeath() {
		// A type with a death object leaves it centred on the character's box.
		if (deathEffectIds[action] >= 0) {
			this.finished = true;
			Actor oe = new Actor();
			oe.spawnObject(posX, posY, deathEffectIds[action]);
			oe.posX += (width - oe.width) / 2;
			oe.posY -= (boxHeight - oe.boxHeight) / 2;
			Game.addToLayer(oe, 0);
		}
		// Any other character is always removed. The player's death only starts the end count, and
		// only the first time.
		if (this != Game.player) {
			this.finished = true;
			// drop an item
			Actor item = new Actor();
			int itemType = -1;
			if (weaponType == 1) {
				itemType = 31;
			} else if (weaponType >= 3
					&& (player.inventory[weaponType] < 20 || Game.gameType == 0)) {
				// Weapon 3 drops item 32, 4 drops 33 and 5 drops 34, matching collectItem. Outside
				// game type 0, these drops happen only while the player holds fewer than 20 shots.
				itemType = 32 + weaponType - 3;
			} else if (Game.gameType == 1) {
				// In game type 1, a fighter type drops item 37 when the player has full energy and
				// health. Otherwise it drops energy item 29 if energy is not above health, else
				// health item 30.
				if (isFighter(action) && player.energy == 10 && player.health == maxHealth[player.action]) {
					itemType = 37;
				} else if (player.energy <= player.health) {
					itemType = 29;
				} else {
					itemType = 30;
				}
			}

			// Types 5 and 6 never drop items.
			if (itemType >= 0 && action != 6 && action != 5) {
				item.spawnObject(posX, posY, itemType);
				// One advance sets the current frame of the two-frame items.
				item.advance();
				item.posX += (width - item.width) / 2;
				item.posY -= (boxHeight - item.boxHeight) / 2;
				// This is set after the advance, so the item stays hidden and cannot be collected
				// for 7 advances.
				item.cooldown = 7;
				Game.addToLayer(item, 1);
			}
			// Types with a weight of zero or less count down in killCounts instead of scoring.
			if (Game.scoreWeights[action] > 0) {
				Game.killCounts[action]++;
				Game.addScore(Game.scoreWeights[action] * Game.difficulty);
			} else {
				Game.killCounts[action]--;
			}
		} else {
			if (Game.endCounter < 0) {
				Game.endCounter = 0;
				Game.savedCounter = 0;
			}
		}

		if (action == 3) {
			GameHelper.startMusic(4);
		}
		if (action == 6) {
			GameHelper.startMusic(7);
			Game.endCounter = 0;
			Game.savedCounter = 0;
			Game.missionCompleted = true;
		}
	}

	private void hitNearby(int radius) {
		// Comparing squared distances avoids a square root.
		radius *= radius;
		markNearby(posX, posY);

		for (int i = layers.length - 1; i >= 3; i--) {
			if (layers[i] != null) {
				for (int j = 0; j < layers[i].length && layers[i][j] != null; j++) {
					Actor act = layers[i][j];
					// distance from the point to the actor's box
					int deltaX = Math.max(
							0,
							Math.abs((act.posX + act.width / 2) - posX)
									- act.width / 2);
					// Vertical gaps are stretched by 91 / 56 to undo the perspective before the
					// distance test.
					int deltaY = scaleUp(Math.max(
							0,
							Math.abs((act.posY - act.boxHeight / 2)
									- posY)
									- act.boxHeight / 2));

					if (deltaX * deltaX + deltaY * deltaY < radius) {
						// The damage replaces any pending amount instead of adding to it, and only
						// level objects are pushed.
						act.pendingDamage = weaponDamage[1];
						if (act.kind == 1) {
							if (act.posX + act.width / 2 > posX) {
								act.pushDir = 2;
							} else {
								act.pushDir = 0;
							}
						}
					}
				}
			}
		}
	}

	private Actor findCollider(int atkBox[], boolean dryRunAI) {
		int attackRange = rangeTable[weaponType];
		Actor collidedActor = null;
		int attackX = atkBox[0], attackY = atkBox[1];
		int attackHeight = atkBox[2];
		int attackDir = atkBox[3];

		// vertical distances are shortened by the perspective
		if (attackDir % 2 == 1) {
			// Example: a range of 150 becomes 150 * 56 / 91 = 92 when shooting up or down.
			attackRange = scaleDown(attackRange);
		}

		int margin = 5;
		if (weaponType == 1) {
			margin = wallMargin;
		}
		// The margins widen the hit test across the shot. For horizontal shots, 5 scales to 3 and
		// 10 scales to 6 as the vertical tolerance.
		int scaledMargin = scaleDown(margin);

		for (int i = layers.length - 1; i >= 3; i--) {
			if (layers[i] != null) {
				// Layer 3 is visited last, and its actors are hit only on exact overlap unless the
				// weapon is 1.
				if (i == 3 && weaponType != 1) {
					margin = 0;
					scaledMargin = 0;
				}
				for (int j = 0; j < layers[i].length && layers[i][j] != null; j++) {
					Actor act = layers[i][j];
					if (act == this) {
						continue;
					}

					// With weapon 1, once a character has been found, a level object cannot take
					// its place.
					if (weaponType == 1 && act.kind == 1
							&& collidedActor != null && collidedActor.kind != 1) {
						continue;
					}

					// Each hit shortens the range to that actor, so after the loop the nearest
					// actor along the shot is the one kept.
					switch (attackDir) {
						case 0: // left
							if (attackY > act.posY - act.boxHeight - scaledMargin
									&& attackY <= act.posY + scaledMargin
									&& attackX - attackRange < act.posX + act.width
									&& attackX >= act.posX) {
								attackRange = attackX - (act.posX + act.width);
								collidedActor = act;
							}
							break;
						case 1: // up
							if (attackY >= act.posY - act.boxHeight
									&& attackY - attackRange < act.posY
									&& attackX >= act.posX - margin
									&& attackX < act.posX + act.width + margin) {
								attackRange = attackY - act.posY;
								collidedActor = act;
							}
							break;
						case 2: // right
							if (attackY > act.posY - act.boxHeight - scaledMargin
									&& attackY <= act.posY + scaledMargin
									&& attackX + attackRange > act.posX
									&& attackX <= act.posX + act.width) {
								attackRange = act.posX - attackX;
								collidedActor = act;
							}
							break;
						case 3: // down
							if (attackY <= act.posY
									&& attackY + attackRange > act.posY - act.boxHeight
									&& attackX >= act.posX - margin
									&& attackX < act.posX + act.width + margin) {
								attackRange = act.posY - act.boxHeight - attackY;
								collidedActor = act;
							}
							break;
						default:
							break;
					}
				}
			}
		}
		// The AI dry run stops here, before any damage, effect or sound.
		if (dryRunAI) {
			return collidedActor;
		}

		if (attackRange < 0) {
			attackRange = 0;
		}
		// The player's weapon 1 shot always travels at least 20 pixels.
		if (action == 0 && weaponType == 1 && attackRange < 20) {
			attackRange = 20;
		}

		// end point of the attack
		int endX = attackX;
		int endY = attackY;
		int hitHeight = attackHeight;
		switch (attackDir) {
			case 0:
				endX -= attackRange;
				break;
			case 1:
				endY -= attackRange;
				break;
			case 2:
				endX += attackRange;
				break;
			case 3:
				endY += attackRange;
				break;
			default:
				break;
		}

		// hurt the hit actor
		if (collidedActor != null && weaponType != 1) {
			if (hitHeight > collidedActor.boxDepth) {
				hitHeight = collidedActor.boxDepth;
			}
			if (collidedActor.kind == 0) {
				collidedActor.pendingDamage += weaponDamage[weaponType];
				collidedActor.pushDir = attackDir;
			}

			Actor act = new Actor();
			act.spawnEffect(endX, endY, hitHeight, 3);
			act.effectAnchor = Graphics.HCENTER | Graphics.VCENTER;
			Game.addToLayer(act, 2);
		}
		// the shot itself
		Actor actor = new Actor();
		if (weaponType == 2) {
			int effectAnchor = 0;
			int effectTransform = 0;
			int effectId = 0;
			switch (attackDir) {
				case 0:
					effectId = 0;
					effectAnchor = Graphics.VCENTER | Graphics.RIGHT;
					break;
				case 1:
					effectId = 1;
					effectAnchor = Graphics.BOTTOM | Graphics.HCENTER;
					break;
				case 2:
					effectId = 0;
					effectAnchor = Graphics.VCENTER | Graphics.LEFT;
					effectTransform = 1;
					break;
				case 3:
					effectId = 2;
					effectAnchor = Graphics.TOP | Graphics.HCENTER;
					break;
				default:
					break;
			}
			actor.spawnEffect(attackX, attackY, attackHeight, effectId);
			actor.effectAnchor = effectAnchor;
			actor.effectFlags = effectTransform;
		} else if (weaponType == 1) {
			actor.spawnEffect(attackX, attackY, attackHeight, 5);
			actor.effectAnchor = Graphics.BOTTOM | Graphics.HCENTER;
			int target[] = {
					endX, endY
			}; // target of the projectile
			actor.path = target;
		} else {
			// ray drawn as a line
			int rayColor;
			if (weaponType == 3) {
				rayColor = 0xAAFF;
			} else if (weaponType == 4) {
				rayColor = 0xff0000;
			} else {
				rayColor = 0xff00ff;
			}

			// After the swap the ray starts at its lower end, (attackX, attackY) with height
			// attackHeight.
			if (attackY < endY) {
				// start the line at its lower end
				int tmp = endY;
				endY = attackY;
				attackY = tmp;
				tmp = hitHeight;
				hitHeight = attackHeight;
				attackHeight = tmp;
				tmp = endX;
				endX = attackX;
				attackX = tmp;
			}

			actor.spawnEffect(attackX, attackY, attackHeight, 20);
			actor.color = rayColor;
			// render draws from (posX, posY - height) to (posX + width, posY - height - boxDepth),
			// so this boxDepth makes the line end at endX, endY - hitHeight.
			actor.width = endX - attackX;
			actor.boxDepth = hitHeight - endY - (attackHeight - attackY);
		}
		Game.addToLayer(actor, 2);
		markNearby(endX, endY);
		int effectSound = -1;
		switch (weaponType) {
			case 1:
				effectSound = 6;
				break;
			case 2:
				effectSound = 1;
				break;
			case 3:
				effectSound = 2;
				break;
			case 4:
			case 5:
				effectSound = 3;
				break;
			default:
				break;
		}
		if (effectSound >= 0) {
			GameHelper.playSound(effectSound);
		}
		return collidedActor;
	}

	/** moves the actor to the requested box, correcting the position around obstacles; with dryRun only tests whether the box is free */
	public final boolean tryMove(int reqX, int reqY, int reqW, int reqH, boolean dryRun) {
		if (action == 6 && kind == 0) { // character type 6 ignores collisions
			posX = reqX;
			posY = reqY;
			width = reqW;
			boxHeight = reqH;
			return true;
		}

		Actor close[] = new Actor[20];
		int nClose = 0;
		int tries = 0; // number of corrections made

		// check boundaries of the level
		if (reqX < 0) {
			if (dryRun) {
				return false;
			}
			tries++;
			reqX = 0;
		}
		if (reqX + reqW > Game.levelWidth) {
			if (dryRun) {
				return false;
			}
			tries++;
			reqX = Game.levelWidth - reqW;
		}
		if (reqY - reqH + 1 < 15) // too high
		{
			if (dryRun) {
				return false;
			}
			tries++;
			reqY = 15 + reqH - 1;
		}
		int maxY = Game.levelHeight;
		if (this == player) {
			maxY = Game.cameraY + GameHelper.screenHeight;
		}

		if (reqY >= maxY) {
			// too low
			if (dryRun) {
				return false;
			}
			tries++;
			reqY = maxY - 1;
		}
		// posY is the bottom edge and the box extends upward by its height, which is why reqH is
		// subtracted for y. The centre is taken after the border corrections above.
		int x = 2 * reqX + reqW, y = 2 * reqY - reqH; // doubled centre of the box

		for (int i = layers.length - 1; i >= 3; i--) {
			if (layers[i] != null) {
				for (int j = 0; j < layers[i].length && layers[i][j] != null; j++) {
					Actor oth = layers[i][j];
					if (oth == this) {
						continue;
					}
					// character type 6 does not block
					if (oth.action == 6 && oth.kind == 0) {
						continue;
					}
					if (dryRun && kind == 0 && action == 3 && oth.kind == 0
							&& oth.action < 2) {
						continue;
					}

					// Doubled centres keep odd sizes exact. dist is the larger of the gaps on the
					// two axes, and it is negative only when the boxes overlap on both. Example:
					// boxes of width 10 at x 0 and x 8 have doubled centres 10 and 26, so 16 - 10
					// - 10 = -4.
					int dist = Math.max(Math.abs(x - oth.posX * 2 - oth.width) - reqW
									- oth.width,
							Math.abs(y - oth.posY * 2 + oth.boxHeight) - reqH -
									oth.boxHeight);

					// At most 19 close actors are remembered, so the last slot stays null and ends
					// the re-check loop below. Only actors within 30 doubled units are kept.
					if (dist < 30 && nClose < (close.length - 1)) {
						close[nClose] = layers[i][j];
						nClose++;

						if (dist < 0) {
							// there's a collision
							if (dryRun) {
								return false;
							}
							// A moving type 3 character hurts type 0 and 1 characters it runs
							// into. In its dry runs it ignores them, so its route planning goes
							// through them.
							if (kind == 0 && action == 3
									&& oth.kind == 0 && oth.action < 2) {

								oth.pendingDamage += 5;
							}
							// If a correction was already made before this collision, the move
							// fails instead of sliding further.
							if (tries > 0) {
								return false;
							}
							tries++;
							// move along the axis that needs the smaller correction
							int distX = x - oth.posX * 2 - oth.width;
							int distY = y - oth.posY * 2 + oth.boxHeight;
							// The box moves out along the axis with the smaller overlap. reqX and
							// reqY take the new corner, while x and y are rebuilt in doubled units
							// for the later tests.
							if (Math.abs(distX) - reqW - oth.width >= Math.abs(distY) - reqH
									- oth.boxHeight) {
								if (distX <= 0) {
									x = oth.posX - reqW;
								} else {
									x = oth.posX + oth.width;
								}
								reqX = x;
								x = 2 * reqX + reqW;
							} else {
								if (distY <= 0) {
									y = oth.posY - oth.boxHeight;
								} else {
									y = oth.posY + reqH;
								}
								reqY = y;
								y = 2 * reqY - reqH;
							}
						}
					}
				}
			}
		}
		if (dryRun) {
			return true;
		}
		if (tries > 0) {
			// the corrected position must be inside the level and free
			if (reqX < 0 || (reqX + reqW) > Game.levelWidth) {
				return false;
			} else if (reqY - reqH + 1 < 0) {
				return false;
			} else if (reqY >= maxY) {
				return false;
			}
			for (int i = 0; i < close.length && close[i] != null; i++) {
				Actor oth = close[i];
				int dist = Math.max(Math.abs(x - oth.posX * 2 - oth.width) - reqW
								- oth.width,
						Math.abs(y - oth.posY * 2 + oth.boxHeight) - reqH -
								oth.boxHeight);
				if (dist < 0) {
					return false;
				}
			}
		}

		posX = reqX;
		posY = reqY;
		this.width = reqW;
		this.boxHeight = reqH;

		// pick up touched items
		if (layers[1] != null) {
			for (int j = 0; j < layers[1].length && layers[1][j] != null;
					j++) {
				Actor oth = layers[1][j];
				int dist = Math.max(Math.abs(x - oth.posX * 2 - oth.width) - reqW
								- oth.width,
						Math.abs(y - oth.posY * 2 + oth.boxHeight) - reqH -
								oth.boxHeight);

				if (oth != this && dist < 0 && this == player) {
					oth.collectItem(this);
				}
			}
		}
		return true;
	}

	private void collectItem(Actor activator) {
		// Dead collectors and hidden items are ignored.
		if (activator.health <= 0 || cooldown > 0) {
			return;
		}
		this.finished = true;
		int actId = -1;

		switch (this.action)
		{
			case 36:
			case 37:
				Game.bonusScore += 100 * Game.difficulty;
				Game.addScore(100 * Game.difficulty);
				finished = true;
				break;

			case 30:
				if (activator.health < maxHealth[activator.action]) {
					activator.health = maxHealth[activator.action];
					Game.hudHealthDirty = true;
				} else {
					// Health and energy items stay in place, with no sound, when they would change
					// nothing.
					finished = false;
				}
				break;

			case 28:
			case 29:
				if (activator.energy < 10) {
					activator.energy = 10;
					Game.hudTimeDirty = true;
				} else {
					finished = false;
				}
				break;

			case 31:
				actId = 1;
				break;

			case 32:
				actId = 3;
				break;

			case 33:
				actId = 4;
				break;

			case 34:
				actId = 5;
				break;

			default:
				break;
		}

		if (finished) {
			GameHelper.playSound(5);
		}

		if (actId >= 0) { // weapon pickup
			Game.hudStatsDirty = true;
			// A weapon is selected on pickup only if its number is higher. The player switches
			// only to a weapon it had no ammunition for.
			if (actId > activator.weaponType && (activator != player || activator.inventory[actId] == 0)) {
				activator.weaponType = actId;
			}
			if (activator.inventory != null) {
				activator.inventory[actId] += itemGain[actId];
			}
			// Stock is capped at 99.
			if (activator.inventory[actId] > 99) {
				activator.inventory[actId] = 99;
			}
		}
	}

	/** returns the movement direction and whether to fire */
	private int[] chooseMove() {

		if (action == 5) { // keeps still and fires in bursts
			int dx = -1;
			// Type 5 fires in the middle third of each 75-frame cycle: frames 25 to 49 fire, while
			// 0 to 24 and 50 to 74 do not.
			int canFire = GameHelper.ticks / 25 % 3;
			if (canFire != 1) {
				canFire = 0;
			}
			int res[] = {
					dx, canFire
			};
			return res;
		}

		if (action == 6) {
			int dx = -1;
			if (animIndex % 4 == 0 && player.posX + player.width / 2 < posX + width / 2 + 1
					&& waitCount == 8) {
				dx = 0;
			} else if (animIndex % 4 == 2 && player.posX + player.width / 2 > posX + width / 2
					- 1 && waitCount == 8) {
				dx = 2;
			} else if (waitCount <= 0) {
				dx = 3;
			} else {
				waitCount--;
			}
			// once it has left the view at the bottom, bring it back at the top beside the view
			if (posY - boxHeight - boxDepth - height > Game.cameraY + GameHelper.screenHeight) {
				posY = Game.cameraY + 10;
				// The character re-enters 40 pixels beyond the screen side the player is on.
				if (player.posX + player.width / 2 < GameHelper.screenWidth / 2) {
					posX = -40 - width;
					dx = 2;
					waitCount = 8;
				} else {
					posX = GameHelper.screenWidth + 40;
					dx = 0;
					waitCount = 8;
				}
			}

			int res[] = {
					dx, 1
			};
			return res;
		}

		// head for the next waypoint, or for a target if there is one
		int move = -1;
		// -100 marks no destination, so a character without a path or target does not move.
		int desX = -100, desY = 0;
		if (path != null) {
			desX = path[pathIndex * 2];
			desY = path[pathIndex * 2 + 1];
		}
		Actor target;
		int canFire = 0;
		if ((target = findNearestTarget()) != null) {
			// fire if the current attack would hit a living opponent
			int attackBox[] = getAttackBox(animIndex, animStep);
			Actor actor = null;
			if (attackBox != null) {
				actor = findCollider(attackBox, true);
			}
			// The character fires only when its current attack would hit a living character on the
			// other side, fighters against non-fighters.
			if (attackBox != null && actor != null && actor.kind == 0
					&& (isFighter(action) != isFighter(
					actor.frameSet)) && actor.health > 0) {
				canFire = 1;
			}
			desX = target.posX + target.width / 2;
			desY = target.posY - target.boxHeight / 2;
		}

		if (desX >= 0 && canFire == 0) {
			int dx = desX - posX - width / 2;
			int dy = desY - posY + boxHeight / 2;
			// Offsets under 3 pixels count as reached.
			if (Math.abs(dx) < 3) {
				dx = 0;
			}
			if (Math.abs(dy) < 3) {
				dy = 0;
			}

			// unit vectors of the directions left, up, right, down
			int dirVecs[][] = {
					{
							-1,
							0
					}, {
							0,
							-1
					}, {
							1,
							0
					}, {
							0, 1
					}
			};

			int currentMove = animIndex % 4; // the current direction
			int canMovBuf[] = new int[4];
			int cn = 0; // candidates
			// Candidates are listed in order of preference: first the current direction if it
			// leads towards the destination, then turns towards it.
			if (0 + currentMove < charMoves[action].length && (dx * dirVecs[currentMove][0] + dy
					* dirVecs[currentMove][1]) > 0 && charMoves[action][0 + currentMove] != null) {
				// keep the current direction if it leads towards the destination
				canMovBuf[cn] = currentMove;
				cn++;
			}
			// perpendicular directions towards the destination
			for (int k = 0; k < 4; k++) {
				if (0 + k < charMoves[action].length
						&& ((k != currentMove && k % 2 != currentMove % 2) || action >= 3)
						&& (dx * dirVecs[k][0]
						+ dy * dirVecs[k][1]) > 0
						&& charMoves[action][0 + k] != null) {
					canMovBuf[cn] = k;
					cn++;
				}
			}

			// Types below 3 go on to add sideways moves, then the current direction, then turns
			// away from the destination.
			if (action < 3) {
				// directions neither towards nor away from the destination
				for (int k = 0; k < 4; k++) {
					if (0 + k < charMoves[action].length && ((k == currentMove || k % 2 != currentMove % 2))
							&& (dx * dirVecs[k][0]
							+ dy * dirVecs[k][1]) == 0
							&& charMoves[action][0 + k] != null) {
						canMovBuf[cn] = k;
						cn++;
					}
				}
				int j;
				for (j = 0; j < cn && canMovBuf[j] != currentMove; j++) {
					;
				}
				if (j >= cn) {
					canMovBuf[cn] = currentMove;
					cn++;
				}
				// perpendicular directions away from the destination
				for (int k = 0; k < 4; k++) {
					if (0 + k < charMoves[action].length && (k % 2 != currentMove % 2)
							&& (dx * dirVecs[k][0]
							+ dy * dirVecs[k][1]) < 0
							&& charMoves[action][0 + k] != null) {
						canMovBuf[cn] = k;
						cn++;
					}
				}
			}

			// take the first candidate that is free
			int k;
			for (k = 0; k < cn; k++) {
				// The current direction needs 1 free pixel and a turn needs 5, both tested without
				// moving.
				if ((canMovBuf[k] == currentMove && tryMove(posX + dirVecs[canMovBuf[k]][0], posY
						+ dirVecs[canMovBuf[k]][1], width, boxHeight, true)) || (canMovBuf[k] != currentMove
						&& tryMove(
						posX + 5 * dirVecs[canMovBuf[k]][0],
						posY + 5 * dirVecs[canMovBuf[k]][1],
						width, boxHeight, true))) {
					break;
				}
			}

			if (k < cn && (dx != 0 || dy != 0)) {
				move = canMovBuf[k];
			} else {
				move = -1;
			}
			// waypoint reached: wait, then go on to the next one
			if (dx == 0 && dy == 0 && target == null && path != null) {
				if (waitCount <= 0) {
					move = -1;
					// A reached waypoint is held for about 50 ticks, then the next one follows,
					// wrapping back to the first.
					waitCount = 50;
				} else {
					waitCount--;
					if (waitCount <= 0) {
						pathIndex = (pathIndex + 1) % (path.length / 2);
					}
				}
			}
		}

		int res[] = {
				move, canFire
		};
		return res;
	}

	/** @return the nearest living opponent within reach, or null */
	private Actor findNearestTarget() {
		// In game type 1, every character targets only the player.
		if (Game.gameType == 1) {
			if (player.health > 0) {
				return player;
			}
			else {
				return null;
			}
		}

		Actor enemies[];

		// Fighters look for opponents in layer 4, others in layer 5.
		if (isFighter(action)) {
			enemies = layers[4];
		} else {
			enemies = layers[5];
		}

		int maxDist = 100;
		// An alerted character sees 180 instead of 100.
		if (nearby) {
			maxDist += 80;
		}

		maxDist *= maxDist;

		int currentX = posX + width / 2;
		int currentY = posY - boxHeight / 2;

		int deltaX, deltaY;
		Actor result = null;
		for (int i = 0; i < enemies.length && enemies[i] != null; i++) {
			if (enemies[i].health > 0) {
				deltaX = enemies[i].posX
						+ enemies[i].width / 2 - currentX;
				deltaY = scaleUp(enemies[i].posY
						- enemies[i].boxHeight / 2
						- currentY);

				// opponents in animation groups 6 and 7 count as farther away unless alerted
				int factor = 1;
				if (enemies[i].animIndex / 4 == 6
						|| enemies[i].animIndex / 4 == 7) {
					if (!nearby) {
						// Multiplying the squared distance by 4 makes the opponent count as twice
						// as far.
						factor = 4;
					}
				}

				if (((deltaX * deltaX + deltaY * deltaY) * factor) < maxDist) {
					result = enemies[i];
					// The limit shrinks with each find, so the nearest qualifying opponent wins.
					maxDist = deltaX * deltaX + deltaY * deltaY;
				}
			}
		}
		return result;
	}

	/** alerts the characters close to the given point */
	private static void markNearby(int cx, int cy) {
		int dist = 0;
		// In game type 1 nobody is alerted.
		if (Game.gameType == 1) {
			return;
		}
		for (int i = 5; i >= 4; i--) {
			if (layers[i] != null) {
				for (int j = 0; j < layers[i].length && layers[i][j] != null; j++) {
					Actor oth = layers[i][j];
					// The distance is the horizontal gap plus the perspective-scaled vertical gap,
					// and anything under 100 alerts the character.
					dist = Math.abs(oth.posX + oth.width / 2 - cx)
							+ scaleUp(Math.abs(oth.posY - oth.boxHeight
							/ 2 - cy));
					if (dist < 100) {
						oth.nearby = true;
					}
				}
			}
		}
	}

	/** advances the animation of effects */
	private void updateState() {

		if (action == 5 || action == 6) {
			// path holds the single target point that findCollider set for a weapon 1 projectile.
			int cx = path[pathIndex * 2], cy = path[pathIndex * 2 + 1];
			if (action == 5) {
				// rise out of view, then come down at the target
				if (height > GameHelper.screenHeight) {
					posX = cx;
					posY = cy;

					action = 6;
				} else {
					height += 15;
				}
			} else {
				if (height <= 0) {
					// landed: explode
					action = 7;
					effectAnchor = Graphics.HCENTER | Graphics.VCENTER;
					height = 10;
					Actor itm = new Actor();
					// Object 12 is left centred on the impact point.
					itm.spawnObject(posX, posY, 12);
					itm.posX -= itm.width / 2;
					itm.posY += itm.boxHeight / 2;
					Game.addToLayer(itm, 0);
				}

				height = Math.max(0, height - 15);
			}
		}
		else {
			if (action == 7) {
				action = 8;
			} else if (action == 8) {
				action = 9;
			} else if (action == 9) {
				this.finished = true;
			}
		}

		// explosion frames damage everything close by
		if (action >= 7 && action <= 8) {
			// Explosion steps 7 and 8 damage everything within half of field 3 of their effect
			// entry.
			hitNearby(effectInfo[action][3] / 2);
		}
	}

	/** stores a key pressed by the player */
	public final void setKey(int keyCode) {
		System.out.println("key=" + keyCode);
		keyPressed = keyCode;
	}

	public final void clearKey() {
		keyPressed = 0;
	}

	public static final void drawEffect(Graphics graphics, int effect, int x, int y, int anchor, int flags) {
		GameHelper.drawRegion(graphics, GameHelper.getImage(effectInfo[effect][0]), x, y, anchor, effectInfo[effect][1], effectInfo[effect][2], effectInfo[effect][3], effectInfo[effect][4], flags);
	}

	public final void render(Graphics graphics) {

		// bounding box lines
		if (debugBoxes) {
			graphics.setColor(0x000000);
			graphics.drawLine(posX - Game.cameraX, posY - Game.cameraY, posX + width - 1
					- Game.cameraX, posY - Game.cameraY);
			graphics.drawLine(posX - Game.cameraX, posY - boxHeight - Game.cameraY, posX
					+ width - 1 - Game.cameraX,
					posY - boxHeight - Game.cameraY);
			graphics.drawLine(posX - Game.cameraX, posY - boxHeight - boxDepth
					- Game.cameraY, posX + width - 1 - Game.cameraX, posY - boxHeight
					- boxDepth - Game.cameraY);

			graphics.drawLine(posX - Game.cameraX, posY - Game.cameraY, posX
					- Game.cameraX, posY - boxHeight - boxDepth - Game.cameraY);
			graphics.drawLine(posX + width - 1 - Game.cameraX, posY - Game.cameraY, posX
					+ width - 1 - Game.cameraX, posY - boxHeight - boxDepth
					- Game.cameraY);

			// Debug mode draws only the box outline, with no image.
			return;
		}

		if (kind == 0) {
			drawCharFrame(graphics, frameSet, charMoves[frameSet][animIndex][animStep * 3], posX
					- Game.cameraX, posY - Game.cameraY,
					Graphics.BOTTOM | Graphics.LEFT);
		}

		else if (kind == 1) {
			if (cooldown > 0) {
				// Items are not drawn while their cooldown runs.
				return;
			}
			GameHelper.drawRegion(graphics, GameHelper.getImage(objectInfo[action][0]), posX
					- Game.cameraX, posY - Game.cameraY, Graphics.BOTTOM | Graphics.LEFT,
					objectInfo[action][1], objectInfo[action][2],
					objectInfo[action][3], objectInfo[action][4], 0);
		} else if (kind == 2) {
			if (action == 20) { // ray
				graphics.setColor(color);
				graphics.drawLine(posX - Game.cameraX, posY - height - Game.cameraY, posX
						- Game.cameraX + width, posY - height
						- Game.cameraY - boxDepth);
				return;
			}
			int effect = action;
			// some effect steps reuse the images of others
			if (effect == 101) {
				effect = 16;
			} else if (effect == 102) {
				effect = 15;
			} else if (effect == 100) {
				effect = 12;
			}

			drawEffect(graphics, effect, posX
					- Game.cameraX, posY - height - Game.cameraY, effectAnchor, effectFlags);
		}
	}

	// frames of each frame set, 10 values per frame after the image id
	public static int[][] charFrames;

	public static final void loadCharFrames() {
		// Each table is loaded once, and later calls keep the first table.
		if (charFrames != null) {
			return;
		}

		// A read error is ignored and leaves the remaining entries null.
		try {
			DataInputStream dis =
					new DataInputStream(new ByteArrayInputStream(Application.loadResource("char_frames.bin")));
			int n;
			// A count of 1 still gives two sets, because set 1 always aliases set 0 and is not
			// stored.
			if ((n = dis.readByte()) == 1) {
				n++;
			}
			charFrames = new int[n][];

			for (int i = 0; i < charFrames.length; i++) {
				// frame set 1 shares the data of frame set 0
				if (i == 1) {
					charFrames[1] = charFrames[0];
					continue;
				} else {
					// Each set holds the image id followed by 10 values per frame, so its length
					// is 1 + 10 * frames.
					charFrames[i] = new int[1 + dis.readByte() * 10];
				}
				for (int j = 0; j < charFrames[i].length; j++) {
					if (((j - 1) % 10) == 0
							|| ((j - 1) % 10) == 1) {
						// The first two fields of each frame are stored with 127 subtracted,
						// giving 0 to 254 after reading.
						charFrames[i][j] = 127 + dis.readByte();
					} else {
						charFrames[i][j] = dis.readByte();
					}
				}
			}
		} catch (Exception e) {
		}
	}

	// information about various effects
	public static int[][] effectInfo;

	public static final void loadEffectInfo() {
		if (effectInfo != null) {
			return;
		}

		try {
			byte data[] = Application.loadResource("effects_info.bin");
			DataInputStream dis =
					new DataInputStream(new ByteArrayInputStream(data));
			// Each effect uses 4 unsigned bytes, and field 0 is always image 10.
			effectInfo = new int[data.length / 4][];
			for (int i = 0; i < effectInfo.length; i++) {
				effectInfo[i] = new int[5];
				effectInfo[i][0] = 10;
				for (int j = 1; j < effectInfo[i].length; j++) {
					int signedInt = dis.readByte();
					if (signedInt < 0) signedInt += 256;
					effectInfo[i][j] = signedInt;
				}
			}
		} catch (Exception e) {
		}
	}

	// information about various objects
	public static int[][] objectInfo;

	public static final void loadObjectInfo() {
		if (objectInfo != null) {
			return;
		}

		try {
			DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(Application.loadResource("objects_info.bin")));
			// Each object uses 8 signed bytes. Fields 1 and 2 are offset by 127, and the image id
			// by 11.
			objectInfo = new int[dis.readByte()][];
			for (int i = 0; i < objectInfo.length; i++) {
				objectInfo[i] = new int[8];
				for (int j = 0; j < objectInfo[i].length; j++) {
					if (j == 1 || j == 2) {
						objectInfo[i][j] = 127 + dis.readByte();
					} else {
						objectInfo[i][j] = dis.readByte();
					}
				}
				objectInfo[i][0] += 11; // image id
			}
		} catch (Exception e) {
		}
	}

	// the array containing all movements for all characters
	public static int[][][] charMoves;

	public static final void loadCharMoves() {
		if (charMoves != null) {
			return;
		}

		try {
			DataInputStream dis =
					new DataInputStream(new ByteArrayInputStream(Application.loadResource("char_moves.bin")));
			int n;
			if ((n = dis.readByte()) == 1) {
				n++;
			}
			charMoves = new int[n][][];

			for (int i = 0; i < charMoves.length; i++) {
				if (i == 1) {
					charMoves[1] = charMoves[0]; // frame set 1 shares the data of frame set 0
					continue;
				} else {
					charMoves[i] = new int[dis.readByte()][];
				}

				for (int j = 0; j < charMoves[i].length; j++) {
					byte len = dis.readByte();
					// A zero length leaves the animation null, and callers test for that.
					if (len > 0) {
						charMoves[i][j] = new int[len];
						for (int k = 0; k < charMoves[i][j].length; k++) {
							// Steps are triples of frame, x move and y move, so the step count is
							// length / 3.
							charMoves[i][j][k] = dis.readByte();
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/** reads the actor from a level stream and sets it up */
	public final void readState(DataInputStream dis) throws Exception {

		kind = dis.readByte();
		action = dis.readByte();
		posX = dis.readByte();
		posY = dis.readShort();

		if (kind == 0) {
			if (action == 0) {
				// A type 0 character read from a level becomes type 1.
				action = 1;
			}
			// type 2 stores its frame set explicitly
			if (action == 2) {
				frameSet = dis.readByte();
			} else {
				frameSet = action;
			}

			animIndex = dis.readByte();
			weaponType = dis.readByte();
			byte pathLen = dis.readByte();

			if (!isFighter(action)) {
				// Non-fighters are counted in killCounts on load, and onDeath adjusts that count.
				Game.killCounts[action]++;
			}

			// waypoints are stored relative to the previous one
			if (pathLen > 0) {
				path = new int[pathLen];
				int last[] = {
						posX, posY
				};
				for (int i = 0; i < path.length; i++) {
					// Waypoints are per-axis deltas from the previous point. Start (50, 200) with
					// bytes 10, -5, 3, 0 gives (60, 195) and then (63, 195).
					path[i] = last[i % 2] + dis.readByte();
					last[i % 2] = path[i];
				}
			}

			if (action == 6) {
				height = 36;
			}

			nearby = false;
			pushDir = -1;

			// initial trail of character type 3
			if (action == 3 && !Game.plainBackground) {
				int startX = posX + 3 + 3 - 1;
				startX -= startX % 3;
				// The trail is laid every 3 pixels, starting at posX + 5 rounded down and stopping
				// before posX + 37.
				for (int sx = startX; sx < posX + 37; sx += 3) {
					Actor obj = new Actor();
					obj.spawnObject(sx, posY, 24);
					Game.addToLayer(obj, 0);
					obj = new Actor();
					obj.spawnObject(sx, posY - 14, 24);
					Game.addToLayer(obj, 0);
				}
			}
		}
		finished = false;

		if (kind == 1) {
			width = objectInfo[action][3];
			boxHeight = objectInfo[action][5];
			boxDepth = objectInfo[action][6];
			pushDir = -1;

		}
		else // other actors take their box from the first animation frame
		{
			animStep = 0;
			int ca = charMoves[frameSet][animIndex][animStep * 3];
			if (ca >= charFrames[frameSet].length / 10) {
				ca -= charFrames[frameSet].length / 10;
			}
			width = charFrames[frameSet][3 + ca * 10];
			boxHeight = charFrames[frameSet][5 + ca * 10];
			boxDepth = charFrames[frameSet][6 + ca * 10];

			actionTimer = 0;
			this.pendingDamage = 0;
			this.pushDir = -1;

			if (action == 0) {
				weaponType = 2;
				inventory = new int[6];
				energy = 10; // starting energy

			}
			health = maxHealth[action];

			if (animIndex / 4 == 2) {
				// Starting in the injured group 8 to 11 halves health.
				health = health / 2; // starts in the injured animations
			}
		}
	}

	private static int scaleDown(int val) {
		// Perspective ratio 56 / 91: scaleDown(91) = 56 and scaleUp(56) = 91. Because of
		// truncation, scaleUp(scaleDown(10)) is 9.
		return val * 56 / 91;
	}

	private static int scaleUp(int val) {
		return 91 * val / 56;
	}

	/**
	 * draws a frame of a frame set; frame numbers past the frame count draw the frame mirrored.
	 */
	public static final void drawCharFrame(Graphics gra, int frameSetIndex, int charFrame, int x, int y,
										   int anchorPoint) {
		if (charFrames == null || frameSetIndex >= charFrames.length ||
				charFrame >= (charFrames[frameSetIndex].length / 10) * 2) {
			return;
		}

		boolean mirrored = false;
		if (charFrame >= charFrames[frameSetIndex].length / 10) {
			mirrored = true;
			charFrame -= charFrames[frameSetIndex].length / 10;
		}

		GameHelper.drawRegion(gra, GameHelper.getImage(charFrames[frameSetIndex][0]), x, y, anchorPoint,
				charFrames[frameSetIndex][charFrame * 10 + 1], charFrames[frameSetIndex][charFrame * 10 + 2],
				charFrames[frameSetIndex][charFrame * 10 + 3], charFrames[frameSetIndex][charFrame * 10 + 4],
				mirrored ? 1 : 0);
	}
}

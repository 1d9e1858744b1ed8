/*
 * Draws and updates the menu screens and the in-game HUD of a 240x320 game: options, credits,
 * level select, challenge pages, collection browser, help pages, loading progress, results,
 * statistics, unlock and high-score screens. Every method is static and works on state inherited
 * from GameCanvas, drawing through Display2.graphics with the shared fonts and sprites arrays.
 * Screens come as update/draw pairs that share fields such as cursor, pageIndex, collectionRegion
 * and resultStep; the update side acts when a Display2.keyStates entry is negative and changes
 * those fields, and the draw side renders them. Results run in order: setResultStep builds the
 * rows, drawResultsScreen animates them, updateResults moves resultStep and stateStep forward.
 * Changes that must persist go through Refresher.saveData(true).
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Extends GameCanvas only to reach its shared static state; every method here is static, so they
 * are called without an instance.
 */
public final class MenuScreens extends GameCanvas {

    /**
     * Maps an options row to an action. Without left, the last row of optionItems becomes case 5
     * and other rows keep their number; with left, rows from 1 up are shifted by two, so left row
     * 1 runs case 3 and left row 2 runs case 4, while left row 0 stays case 0. An index that maps
     * to 2 or to no case does nothing and saves nothing.
     */
    static void selectOption(int index, final boolean left) {
        // Set by each settings change so the data is saved once at the end; case 5 only switches
        // screen and leaves it false.
        boolean flag = false;
        if (!left && index == optionItems.length - 1) {
            index = 5;
        } else if (left && index >= 1) {
            index += 2;
        }
        switch (index) {
            case 0:
                soundEnabled = !soundEnabled;
                flag = true;

                // Turning sound on starts clip 0 when gameState is 15 and clip 4 otherwise;
                // turning it off stops the player.
                if (soundEnabled) {
                    if (gameState == 15) {
                        SoundPlayer.playClip(0);
                    } else {
                        SoundPlayer.playClip(4);
                    }
                } else {
                    SoundPlayer.stopPlayer();
                }
                break;
            case 1:
                // Cycles the track and wraps to 0. Example with four tracks: index 2 becomes 3,
                // the last slot, which asks for a random track; from 3 it wraps to 0 and
                // currentTrack becomes 1, always one above the index.
                if (++trackIndex >= trackList.length) {
                    trackIndex = 0;
                }
                if (trackIndex == trackList.length - 1) {
                    SoundPlayer.pickRandomTrack();
                } else {
                    currentTrack = 1 + trackIndex;
                }
                flag = true;
                break;
            // Vibration and timer display are plain toggles; only the flag below makes them
            // persist.
            case 3:
                vibrationEnabled = !vibrationEnabled;
                flag = true;
                break;
            case 4:
                showTimer = !showTimer;
                flag = true;
                break;
            case 5:
                // Leaves the selection on the last row, the row that led here.
                setState(38);
                selectedIndex = optionItems.length - 1;
                break;
            default:
                break;
        }
        if (flag) {
            // Written only after the switch so a single save covers whichever setting changed.
            Refresher.saveData(true);
        }
    }

    /**
     * Moves both side panels one step per call. A panel moving outward adds baseStep/4 and one
     * moving back adds baseStep/6 to its offset; at twice baseStep it turns round. Example with
     * baseStep 24: out by 6 per call, reaching 48 after 8 calls, then back by 4 per call.
     */
    static void updatePanelSlides() {
        // The left panel runs while leftPanelState is non-negative; the right panel runs while its
        // direction is non-zero.
        if (leftPanelState >= 0) {
            if (leftPanelDirection > 0) {
                leftPanelOffset += ((leftPanelDirection) * (MotionScale.baseStep / 4));
            } else {
                leftPanelOffset += ((leftPanelDirection) * (MotionScale.baseStep / 6));
            }
            // The outward run ends at twice baseStep, and the panel turns back from there.
            if (leftPanelOffset >= MotionScale.baseStep << 1) {
                leftPanelDirection = -1;
            } else if (leftPanelOffset < SoundPlayer.timeScale) {
                leftPanelState = -1;
            }
        }
        if (rightPanelDirection != 0) {
            if (rightPanelDirection > 0) {
                rightPanelOffset += ((rightPanelDirection) * (MotionScale.baseStep / 4));
            } else {
                rightPanelOffset += (rightPanelDirection * (MotionScale.baseStep / 6));
            }
            if (rightPanelOffset >= MotionScale.baseStep << 1) {
                rightPanelDirection = -1;
            } else if (rightPanelOffset < SoundPlayer.timeScale) {
                // The right slide ends by clearing its direction and snapping its offset to
                // timeScale, so the next slide starts from that value.
                rightPanelDirection = 0;
                rightPanelOffset = SoundPlayer.timeScale;
            }
        }
    }

    /**
     * Draws one frame of the credits and scrolls them. Text entries 117 through 228 are laid out
     * top to bottom from creditsScrollY, each placed below the previous one by that one's line
     * count. The scroll field then moves up by a speed chosen from the held keys. Once the last
     * laid-out line has passed the top, a first viewing closes the screen and later viewings loop.
     */
    static final void drawCredits() {
        clearAll();
        fonts[1].setPalette(0);
        drawStringColored(SoundPlayer.getText(11), 1, 6, 18, 20, 0);
        // Soft keys appear only when the credits were not opened from the start sequence.
        if (!creditsFromStart) {
            drawSoftKeys(-1, 2);
        }

        // Lines are clipped to the band from y 63 to y 243 under the title.
        Display2.graphics.setClip(0, 63, 240, 180);
        final int h = fonts[1].height();
        final int h2 = fonts[1].lineSpacing();

        // the lines are laid out from a local copy; the field only scrolls
        int y = creditsScrollY;
        // Layout stops at entry 228 or as soon as a line would start below the screen bottom at
        // 320.
        int index = 117;
        int height = 0;
        while (index <= 228 && y <= 320) {
            char[] text = SoundPlayer.getTextChars(index);
            // Entry 118 gets creditsInsert added to its text before drawing.
            if (index == 118) {
                text = insertText(text, creditsInsert);
            }
            // height still holds the line count of the previous entry, so the first entry sits
            // exactly at the scroll position and each later one below its predecessor.
            y += (h + h2) * height;
            // Entries more than 90 pixels above the top are still measured for layout but not
            // drawn.
            if (y >= -90) {
                // After each backslash the next character is rewritten: a digit above 3 becomes
                // '1', a '3' becomes '0', and lower digits stay. Example: "\5" becomes "\1" and
                // "\3" becomes "\0" before drawCharLine sees the text.
                for (int i = 0; i < text.length; ++i) {
                    if (text[i] == '\\') {
                        if (text[++i] - '0' > 3) {
                            text[i] = '1';
                        } else if (text[i] - '0' > 2) {
                            text[i] = '0';
                        }
                    }
                }
                drawCharLine(text, 1, 120, y, 17);
            }
            // Counted even for entries that are not drawn, so the spacing stays the same while
            // scrolling.
            height = Refresher.countLines(text);
            ++index;
        }
        // Key state 1 held pauses the scroll, key state 2 held scrolls 8 pixels per frame,
        // otherwise 11.
        creditsScrollY -= (Display2.keyStates[1] > 0 ? 0 : (Display2.keyStates[2] > 0 ? 8 : 11));
        // A negative y means even the last laid-out line is above the screen, so the whole text
        // has gone by.
        if (y < 0) {
            // The first full viewing from the start marks the credits seen, saves, and switches to
            // state 13 at step 1.
            if (creditsFromStart && !creditsSeen) {
                creditsFromStart = false;
                creditsSeen = true;
                Refresher.saveData(true);
                setState(13);
                stateStep = 1;
            } else {
                // 243 is the bottom of the clip band (63 + 180), so the text scrolls in again from
                // below.
                creditsScrollY = 243;
            }
        }
    }

    /**
     * Looks for sequence anywhere in keyHistory and returns 1 on a match, 0 otherwise. Start
     * positions run from 0 to 9 minus the sequence length; for a length of 3 that is 0 to 6.
     */
    static int matchKeySequence(final int[] sequence) {
        for (int i = 0; i < 10 - sequence.length; ++i) {
            int index = 0;
            // Compares position by position until a mismatch; index counts how many entries
            // matched in a row.
            while (keyHistory[i + index] == sequence[index]) {
                if (++index == sequence.length) {
                    // clear the buffer
                    index = keyHistory.length - 1;
                    while (index > -1) {
                        keyHistory[index] = 0;
                        --index;
                    }
                    // On a match the whole history has already been zeroed, so the same presses
                    // cannot match again.
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Returns widthPx[node] plus the active layout's height minus a drop that grows with the
     * player's absolute speed. At speed 0 the drop is 0 and the result is width plus height; as
     * the drop nears height minus gap, the result nears width plus gap.
     */
    static int computeLayoutY(final int node) {
        final int width = ItemLayout.widthPx[node];
        final int gap = ItemLayout.gapPx[activeLayout];
        final int height = ItemLayout.heightPx[activeLayout];
        final int bottom = SoundPlayer.toFixed(ItemLayout.bottomY);
        // Drop is |speed| times (height - gap), divided by bottomY in the fixed-point form that
        // toFixed gives.
        final int drop = SoundPlayer.fixedDiv(SoundPlayer.fixedMul(Math.abs(Player2.speed), height - gap), bottom);
        return width + (height - drop);
    }

    /**
     * Draws the frame of animation anim that is current at time. It does nothing when the sprite
     * slot is empty.
     */
    public static void drawAnimationFrame(final int segment, final int anim, final long time,
            int x, int y) {
        if (sprites[segment] == null) {
            return;
        }
        // Time wraps by the total length of the animation. Example with durations 2, 3 and 5
        // (total 10) and time 17: index 7; frame 0 covers 0-1, frame 1 covers 2-4, frame 2 covers
        // 5-9, so frame 2 is drawn.
        int index = (int) (time % getAnimationLength(segment, anim));
        int frameStart = 0;
        int frame = 0;
        // find the frame whose time span contains index
        while (frame < (sprites[segment].getFrameCount(anim) & 0xFF)) {
            // The frame count is masked with 0xFF so a byte count above 127 is read as unsigned.
            if (index >= frameStart && index < frameStart + sprites[segment].getFrameDuration(anim, frame)) {
                break;
            }
            frameStart += sprites[segment].getFrameDuration(anim, frame);
            frame++;
        }
        sprites[segment].drawAnimFrame(Display2.graphics, anim, frame, x, y, 0);
    }

    /**
     * Draws totalPoints right-aligned at x 238 with an icon just left of the number.
     */
    public static void drawPointsCounter(final int x,
            final int y) {
        final String s = "" + totalPoints;
        // Font.lastWidth is read right after measure, so the two calls must stay together and in
        // this order.
        fonts[1].measure(s);
        final int width = Font.lastWidth();
        drawString(s, 1, 238, 11, 10);
        // The icon goes 14 pixels further left than the text's left edge, so it moves as the
        // number grows.
        sprites[1].drawFrame(Display2.graphics, 1, 238 - width - 14, 11, 0);
    }

    /**
     * Adds the points of every completed challenge, checking as many challenges as
     * challengeCompleted has entries, and draws the sum over 12.
     */
    public static void drawCompletedTotal(final int x,
            final int y) {
        int total = 0;
        for (int i = 0; i < challengeCompleted.length; ++i) {
            if (challenges[i].completed) {
                total += challenges[i].points;
            }
        }
        sprites[1].drawFrame(Display2.graphics, 0, 90, y, 0);
        fonts[1].setPalette(0);
        // Anchor 3 is used for the total at x 125 on row y.
        drawString(total + "/12", 1, 125, y, 3);
    }

    /**
     * Fills a rectangle after trimming it to the current clip by hand. It returns at once when the
     * rectangle lies wholly outside the clip.
     */
    static void fillRectClipped(final int x, int y, final int width, final int height) {
        // x2 and y2 are the clip's right and bottom edges; width2 and height2, despite their
        // names, hold its left and top edges.
        int x2 = (Display2.graphics.getClipX() + Display2.graphics.getClipWidth());
        int y2 = (Display2.graphics.getClipY() + Display2.graphics.getClipHeight());
        int width2 = Display2.graphics.getClipX();
        int height2 = Display2.graphics.getClipY();
        // Tests each side against the clip and bails out if any side lies fully beyond it.
        if (x >= x2 || x + width < width2 || y >= y2 || y + height < height2) {
            return;
        }
        int width3 = width;
        int height3 = height;
        int x3 = x;
        int y3 = y;
        // Cuts the part left of the clip. Example: clip from x 0, rect x -10 width 30 becomes x 0
        // width 20.
        if (x3 < width2) {
            int diff = width2 - x3;
            x3 += diff;
            width3 -= diff;
        }
        // Cuts the part past the right edge, so x3 + width3 ends exactly at x2.
        if (x3 + width3 >= x2) {
            width3 -= (x3 + width3 - x2);
        }
        // The top and bottom are trimmed the same way as the sides.
        if (y3 < height2) {
            int diff2 = height2 - y3;
            y3 += diff2;
            height3 -= diff2;
        }
        if (y3 + height3 >= y2) {
            height3 -= (y3 + height3 - y2);
        }
        Display2.graphics.fillRect(x3, y3, width3, height3);
    }

    /**
     * Turns a device key code into the game's key index. The values match the keyStates indexes
     * read in this class: 1 and 2 for up and down, 3 and 4 for left and right, 5 and 13 to
     * confirm, 14 to go back. Anything unknown gives 0.
     */
    static byte mapKeyCode(final int i) {
        final int LEFT_SOFT_KEY = 13;
        final int RIGHT_SOFT_KEY = 14;
        int action;
        // Soft-key codes -6 and -7 are checked before game actions; -11 also counts as the right
        // soft key.
        if (-6 == i) {
            return LEFT_SOFT_KEY;
        } else if (-7 == i) {
            return RIGHT_SOFT_KEY;
        } else if (i == -11) {
            return RIGHT_SOFT_KEY;
        } else {
            // getGameAction can throw for a code the device does not know; the exception is
            // dropped and the raw checks below decide instead.
            try {
                action = GloftMSN2.game.getGameAction(i);
                if (action == Canvas.UP) {
                    return 1;
                } else if (action == Canvas.LEFT) {
                    return 3;
                } else if (action == Canvas.RIGHT) {
                    return 4;
                } else if (action == Canvas.DOWN) {
                    return 2;
                } else if (action == Canvas.FIRE) {
                    return 5;
                }
            } catch (final Exception e) {
            }
            // Raw codes 1, 2, 5 and 6 map to up, left, right and down, and the number pad follows:
            // 2/8/4/6 act as directions, 5 as fire, and 0, 1, 3, 7, 9, star and pound get their
            // own indexes 6 to 12.
            if (i == 1) {
                return 1;
            } else if (i == 2) {
                return 3;
            } else if (i == 5) {
                return 4;
            } else if (i == 6) {
                return 2;
            } else if (i == Canvas.KEY_POUND) {
                return 12;
            } else if (i == Canvas.KEY_STAR) {
                return 11;
            } else if (i == Canvas.KEY_NUM0) {
                return 6;
            } else if (i == Canvas.KEY_NUM1) {
                return 7;
            } else if (i == Canvas.KEY_NUM2) {
                return 1;
            } else if (i == Canvas.KEY_NUM3) {
                return 8;
            } else if (i == Canvas.KEY_NUM4) {
                return 3;
            } else if (i == Canvas.KEY_NUM5) {
                return 5;
            } else if (i == Canvas.KEY_NUM6) {
                return 4;
            } else if (i == Canvas.KEY_NUM7) {
                return 9;
            } else if (i == Canvas.KEY_NUM8) {
                return 2;
            } else if (i == Canvas.KEY_NUM9) {
                return 10;
            } else {
                return 0;
            }
        }
    }

    /**
     * Sums the durations of all frames of the animation, which is the period drawAnimationFrame
     * wraps by. An animation with no frames gives 0.
     */
    static int getAnimationLength(final int a, final int b) {
        int n = 0;
        for (int i = 0; i < (sprites[a].getFrameCount(b) & 0xFF); ++i) {
            n += sprites[a].getFrameDuration(b, i);
        }
        return n;
    }

    static final int toUnscaled(final int value) {
        if (value == 0) {
            return 0;
        }
        // Multiplies by 3.6 in integer steps, then shifts right by scaleShift. Example: 100 with
        // shift 2 gives 360 >> 2 = 90. The arithmetic shift rounds negative values toward minus
        // infinity.
        return (value * 36 / 10 >> ScaleConfig.scaleShift);
    }

    /**
     * Draws the in-game overlay each frame and advances its small timers. It moves the effect
     * phase, shows popup text, tracks player state changes, draws the clock, score popup, bonus,
     * combo names, score and the goal bar, and ends with the challenge notice. Several counters
     * move only when gameState is below 50 or at least 58, so they hold still in the states
     * between.
     */
    static final void drawHud() {
        // Effect phases run only from state 58. Phase -1 just counts effectTimer down. Phases 0, 1
        // and 2 each last phaseDurations[phase] in frameDelta units, then the next one starts, and
        // after phase 2 it returns to -1.
        if (gameState >= 58) {
            switch (effectPhase) {
            case -1:
                if (effectTimer > 0) {
                    effectTimer -= frameDelta;
                    break;
                }
                break;
            default:
                if ((phaseTime += frameDelta) >= phaseDurations[effectPhase]) {
                    phaseTime = 0;
                    if (++effectPhase > 2) {
                        effectPhase = -1;
                    }
                    break;
                }
                break;
            }
        }
        // Palette and background are set before any text so each frame starts from the same
        // drawing state.
        fonts[1].setPalette(0);
        Refresher.drawBackground(0, 0);
        setClip(0, 0, 240, 320);

        if (popupText != null) {
            fonts[1].setPalette(1);
            drawString(popupText, 1, 64, 43, 33);
            // The post-increment clears the text on the twelfth frame: the timer runs 0 through 11
            // and 11 > 10 ends it.
            if (popupTimer++ > 10) {
                popupText = null;
                popupTimer = 0;
            }
        }

        // While the player is not frozen, lastState follows currentState, and each real change
        // bumps stateChangeCount unless silentChange is set; while frozen, lastState keeps its old
        // value.
        if (!Player2.frozen && activePlayer.lastState != Player2.currentState) {
            activePlayer.lastState = Player2.currentState;
            if (!Player2.silentChange) {
                Player2.stateChangeCount++;
            }
        } else if (!Player2.frozen) {
            activePlayer.lastState = Player2.currentState;
        }

        // Formats elapsed milliseconds as minutes:seconds.tenths. Example: 83450 gives 1, 23 and
        // 4, drawn as "1:23.4"; only seconds get a leading zero.
        if (showTimer) {
            String seconds = "" + (elapsedTime / 1000L % 60L);
            final String minutes = "" + (elapsedTime / 1000L / 60L);
            final String tenths = "" + elapsedTime % 1000L / 100L;
            if (seconds.length() == 1) {
                seconds = "0" + seconds;
            }
            fonts[1].setPalette(0);
            drawChars((minutes + ":" + seconds + "." + tenths).toCharArray(), 1, 5, 6, 4);
        }
        setClip(0, 0, 240, 320);
        // The score popup travels over 10 frames from beside the popup area to the score position
        // at x 198, y 11.
        if (scorePopupActive) {
            if (popupScore > 0) {
                final String points = formatNumber(popupScore);
                fonts[1].measure(points);
                // The start x is 135 plus half the text width, so the number begins centred near x
                // 135 before it moves.
                final int x = interpolate(popupFrame, 10, 135 + Font.lastWidth() / 2, 198);
                final int y = interpolate(popupFrame, 10, 31, 11);
                drawString(points, 1, x, y, 8);
                // A combo multiplier is drawn one line below the points only when more than one
                // combo counted.
                if (comboCount > 1) {
                    fonts[1].setPalette(1);
                    drawString(" X" + comboCount, 1, x, y + Font.lineHeight(), 36);
                }
            }
            // Paused states from 50 to 57 freeze the popup animation.
            if (gameState < 50 || gameState >= 58) {
                ++popupFrame;
            }
            // At the tenth frame the shown score takes the real score and the popup and combo
            // count reset, so the score display changes only when the popup ends.
            if (popupFrame == 10) {
                displayedScore = score;
                popupFrame = 0;
                scorePopupActive = false;
                comboCount = 0;
            }
        }
        // A visible bonus cancels the score popup and resets the combo text timer to -1, then
        // shows the sum of both pending bonuses where the popup starts.
        if (bonusVisible) {
            popupFrame = 0;
            comboTextTimer = -1;
            scorePopupActive = false;
            final int bonus = pendingBonus + pendingExtraBonus;
            if (bonus > 0) {
                final String bonusText = formatNumber(bonus);
                fonts[1].measure(bonusText);
                drawString(bonusText, 1, 135 + Font.lastWidth() / 2, 31, 8);
            }
        }
        // The combo text timer counts up whenever the HUD is not paused and restarts from -1 at
        // 18, so names stay for at most 18 frames.
        if (gameState < 50 || gameState >= 58) {
            ++comboTextTimer;
        }
        // Names are cleared to empty strings, which the check below reads as nothing to show.
        if (comboTextTimer >= 18) {
            comboTextTimer = -1;
            comboNames[0] = "";
            comboNames[1] = "";
            comboNames[2] = "";
            comboNames[3] = "";
        }
        // Four names form two "a + b" lines at y 290 and 310, three put the third alone on the
        // second line, two share the first line, and one name is centred at y 300.
        if (comboTextTimer >= 0 && comboNames[0] != null && !comboNames[0].equals("")) {
            fonts[1].setPalette(3);
            if (comboNames[3] != null && !comboNames[3].equals("")) {
                drawString(comboNames[0] + " + " + comboNames[1], 1, 120, 290, 33);
                drawString(comboNames[2] + " + " + comboNames[3], 1, 120, 310, 33);
            } else if (comboNames[2] != null && !comboNames[2].equals("")) {
                drawString(comboNames[0] + " + " + comboNames[1], 1, 120, 290, 33);
                drawString(comboNames[2], 1, 120, 310, 33);
            } else if (comboNames[1] != null && !comboNames[1].equals("")) {
                drawString(comboNames[0] + " + " + comboNames[1], 1, 120, 290, 33);
            } else {
                drawString(comboNames[0], 1, 120, 300, 33);
            }
        }
        drawValue(198, 11, displayedScore, 8, 1, 0);

        // Each level owns two rows of levelGoals; only the first is read here.
        final int goalRow = selectedLevel << 1;
        // The goal bar appears only in challenge mode when the level's goal type is 3. Columns 3,
        // 4 and 5 hold the three score tiers, highest first.
        if (challengeMode && levelGoals[goalRow][0] == 3) {
            int tier = 0;
            int tierScore = 0;
            int icon = 16;
            // find the first goal tier already reached
            for (; tier < 3; ++tier) {
                // The loop stops at the first tier already reached, so tier becomes 0, 1 or 2, or
                // 3 when none is reached.
                tierScore = levelGoals[goalRow][tier + 3];
                if (displayedScore >= tierScore) {
                    break;
                }
            }
            int percent;
            // At tier 0 the top score is reached and the bar is full.
            if (tier == 0) {
                icon = 14;
                percent = 100;
            } else if (tier == 1) {
                icon = 14;
                // Shows progress from the tier already reached up to the next one. Example: tiers
                // 3000, 2000 and 1000 with score 1500 stop at tier 2, giving 100 * (1500 - 1000) /
                // (2000 - 1000) = 50.
                percent = 100 * (displayedScore - tierScore) / (levelGoals[goalRow][3] - levelGoals[goalRow][4]);
            } else if (tier == 2) {
                icon = 15;
                percent = 100 * (displayedScore - tierScore) / (levelGoals[goalRow][4] - levelGoals[goalRow][5]);
            } else {
                // Below every tier, progress is measured from zero toward the lowest tier.
                percent = 100 * displayedScore / levelGoals[goalRow][5];
            }
            // Clamped to 0..100 so the fill never exceeds the bar or goes negative.
            if (percent > 100) {
                percent = 100;
            }
            if (percent < 0) {
                percent = 0;
            }
            // The bar's frame height turns the percentage into a pixel fill height.
            final int h = sprites[1].getFrameHeight(12);
            final int barWidth = sprites[1].getFrameWidth(12);
            final int fill = h * percent / 100;

            setClip(0, 0, 240, 320);
            sprites[1].drawFrame(Display2.graphics, 12, 205, 30, 0);

            // The full-bar frame is drawn through a clip that starts at y 30 and reaches up fill
            // pixels, so the bar fills upward from y 30.
            if (fill > 0) {
                setClip(205, 30 - fill, barWidth, fill);
                sprites[1].drawFrame(Display2.graphics, 13, 205, 30, 0);
            }

            setClip(0, 0, 240, 320);
            sprites[1].drawFrame(Display2.graphics, icon, 205, 30, 0);
            // Shows the next score to aim for. A reached tier steps back one column to the higher
            // tier, and tier 3 steps back to the lowest tier; at tier 0 nothing is drawn. Example:
            // tier 2 reached shows column 4, that is 2000 above.
            if (tier > 0) {
                if (displayedScore >= tierScore || tier == 3) {
                    --tier;
                }
                drawValue(198, 0, levelGoals[goalRow][tier + 3], 8, 0, 1);
            }
        }
        setClip(0, 0, 240, 320);
        // The overlay frame is drawn only for states 58 to 62 and only when overlaySprite is
        // loaded.
        if (gameState >= 58) {
            if (gameState <= 62) {
                if (overlaySprite != null) {
                    overlaySprite.drawFrame(Display2.graphics, 6, 0, 320, 0);
                }
            }
        }
        drawChallengeNotice();
    }

    /**
     * Formats the value with formatNumber and draws it in the given font and palette, measuring it
     * first as the other text helpers do.
     */
    private static void drawValue(int x, int y, int value, int anchor, int typeface, int palette) {
        fonts[typeface].setPalette(palette);
        final String s = formatNumber(value);
        fonts[typeface].measure(s);
        drawString(s, typeface, 198, y, 8);
    }

    /**
     * Zeroes the first volumeLevel + 1 entries of the three buffers and empties the range by
     * resetting start and end.
     */
    static void clearLevelBuffers() {
        for (int i = 0; i < ScaleConfig.volumeLevel + 1; ++i) {
            bufferX[i] = 0;
            bufferY[i] = 0;
            bufferZ[i] = 0;
        }
        bufferStart = 0;
        bufferEnd = 0;
    }

    /**
     * Spawns the particle in one slot. Nothing happens unless particlesEnabled is exactly 1.
     */
    static void spawnParticle(int index) {
        if (particlesEnabled == 1) {
            // Position is random: x from -400 to 400 and y from 200 to 1000, in the units the
            // particle code uses.
            particleX[index] = SoundPlayer.randomBetween(-400, 400);
            particleY[index] = SoundPlayer.randomBetween(200, 1000);

            particleSpeed[index] = 0;
            int speed = SoundPlayer.randomBetween(1, 3);
            int direction = SoundPlayer.randomBetween(0, 2);
            // A direction value of 1 keeps the speed positive and any other value negates it, so
            // the magnitude is 1 to 3 either way.
            particleSpeed[index] = (byte) (direction == 1 ? speed : -speed);
            particleState[index] = -1;
            // State -1 and a random start frame from the first frame set mark a freshly spawned
            // particle.
            particleFrame[index] = (byte) SoundPlayer.randomBetween(0,
                    particleFrameSets[0].length - 1);
        }
    }

    /**
     * Spawns a run of consecutive particle slots for group x. The run is particleDensity * 15 / 4
     * long, capped at 15: density 1 gives 3 slots, density 4 gives 15.
     */
    static void spawnParticleGroup(final int x) {
        // The first slot comes from (x + particleOffset) * 10 wrapped by 135. Example: x 3 with
        // offset 0 starts at slot 30.
        final int first = (x + particleOffset) * 10 % 135;
        for (int i = 0; i < 5 * 3; ++i) {
            if (i < particleDensity * 5 * 3 / 4) {
                spawnParticle(first + i);
            }
        }
    }

    /**
     * Resets the particle field and fills it with ten groups. With density 1 that is three
     * particles each at slots 0, 10, ..., 90.
     */
    static void initParticles() {
        if (particlesEnabled == 0) {
            return;
        }
        // Both Y bounds start at ground level.
        particleMinY = groundLevel;
        particleMaxY = groundLevel;
        particleOffset = 0;
        particleDensity = 1;
        // The result is discarded; the call only advances the random sequence before spawning.
        SoundPlayer.randomBetween(10, 20);
        for (int i = 0; i < 10; ++i) {
            spawnParticleGroup(i);
        }
    }

    /**
     * An index past the end of the sprites array is ignored instead of throwing.
     */
    static void releaseSprite(int index) {
        if (index < sprites.length) {
            sprites[index] = null;
        }
    }

    /**
     * Starts a transition with priority 4. A running transition is replaced only if its priority
     * is at most 4; either way applyTransition runs with the duration now stored, which may be the
     * older one.
     */
    static void startTransition(int duration, int a, int mode, int aH) {
        if (transitionTime <= 0 || transitionPriority <= 4) {
            transitionDuration = duration;
            transitionFrame = 0;
            transitionMode = mode;
            transitionPriority = 4;
            transitionStep = 1;
            transitionTime = duration;
        }
        applyTransition(transitionDuration);
    }

    /**
     * Ends the transition at once and repaints the background so no partly applied frame is left.
     */
    static void stopTransition() {
        transitionTime = 0;
        Refresher.drawBackground(0, 0);
    }

    /**
     * Picks five random points: x from 0 to sampleScale and y from 0 to 50.
     */
    static final void randomizeBackgroundPoints() {
        for (int x = 0; x < 5; ++x) {
            backgroundPoints[x][0] = SoundPlayer.randomBetween(0, SoundPlayer.sampleScale);
            backgroundPoints[x][1] = SoundPlayer.randomBetween(0, 50);
        }
    }

    /**
     * Draws the level-select screen. The level banner is cached in backgroundImage and redrawn
     * only when the selection changes. Level icons on the current page sit on a diagonal. Levels
     * marked new blink. In challenge mode the challenge pages appear for an unlocked level, and a
     * locked level shows its cost and the points still missing.
     */
    public static void drawLevelSelect() {
        // renderedLevel records which level the cached image shows, so an unchanged selection just
        // copies the image.
        if (selectedLevel != renderedLevel) {
            final Graphics previous = Display2.graphics;
            // Display2.graphics is pointed at the image so the shared helpers draw into it, and it
            // is put back afterwards.
            Display2.graphics = backgroundImage.getGraphics();
            Display2.graphics.setColor(0);
            Display2.graphics.fillRect(0, 51, 240, 198);
            prepareBackground();
            drawPanel(Display2.graphics, 0, 49, 240, 35, -29, 3516895);
            final String text = SoundPlayer.getText(108 + levelInfo[selectedLevel][3]);
            fonts[1].setPalette(2);
            drawStringColored(text, 1, 10, 87, 20, -1);
            Display2.graphics = previous;
        }
        renderedLevel = selectedLevel;
        Display2.graphics.drawImage(backgroundImage, 0, 0, 0);
        fonts[1].setPalette(0);
        drawStringColored(SoundPlayer.getText(40), 1, 6, 18, 20, -1);
        // Arrows show only where the cursor can still move: left when above 0, right when below 5.
        if (cursor > 0) {
            drawAnimationFrame(8, 0, Display2.frameCounter, 25, 62);
        }
        if (cursor < 5) {
            drawAnimationFrame(8, 2, Display2.frameCounter, 215, 38);
        }
        // Frame is the level's theme times two, or 20 for a locked level; the odd frame after it
        // is the selected look. Icons step 30 pixels right and 4 pixels up per slot.
        for (int k = 0; k < 6; ++k) {
            final int level = page * 6 + k;
            int code = levelInfo[level][3] << 1;
            sprites[9].setPalette(0);
            if (!isLevelUnlocked(level)) {
                code = 20;
            }
            if (level == selectedLevel) {
                ++code;
            }
            sprites[9].drawFrame(Display2.graphics, code, 30 + k * 30, 48 - k * 4, 0);
        }
        boolean stamp = false;
        for (int l = 0; l < 6; ++l) {
            final int u = page * 6 + l;
            if (isLevelNew(u)) {
                sprites[9].setPalette(0);
                int spriteID = 24;
                if (u == selectedLevel) {
                    ++spriteID;
                }
                // The new marker is shown two frames out of every four.
                boolean visible = (blinkTimer % 4 < 2);
                if (visible) {
                    sprites[9].drawFrame(Display2.graphics, spriteID, 30 + l
                            * 30, 48 - l * 4, 0);
                }
                // Once a new level has state 0, or the blink has lasted as long as animation 4 of
                // sprite 8, every level on the page is marked seen and saved.
                if ((0 == levelUnlockState[u]) || blinkTimer >= getAnimationLength(8, 4)) {
                    stamp = true;
                }
            }
        }
        if (stamp) {
            for (int l = 0; l < 6; ++l) {
                final int u = page * 6 + l;
                levelUnlockState[u] = 0;
            }
            Refresher.saveData(true);
        }
        if (!challengeMode) {
            Refresher.drawBackground(0, 0);
        }
        // The locked notice shows the title, two texts and the cost, and marks a new locked level
        // as seen.
        if (challengeMode) {
            if (isLevelUnlocked(selectedLevel)) {
                fonts[0].setPalette(1);
                drawChallengePage();
            } else {
                fonts[1].setPalette(2);
                final String locked = SoundPlayer.getText(39);
                fonts[1].measure(locked);
                // Underline width is the title width plus 10, centred on the screen.
                final int n = Font.lastWidth() + 10;
                drawString(locked, 1, 120, 100, 17);
                drawUnderline((240 - n) / 2, 100 + 11, n);
                fonts[1].setPalette(0);
                drawTextById(41, 1, 120, 120, 17);
                drawTextById(42, 1, 120, 183, 17);

                fonts[1].setPalette(2);
                drawString(levelCost[selectedLevel] + "", 1, 120, 148, 24);
                if (isLevelNew(selectedLevel)) {
                    levelUnlockState[selectedLevel] = 0;
                    Refresher.saveData(true);
                }
                sprites[1].drawFrame(Display2.graphics, 28, 145, 155, 0);
                if (!isLevelUnlocked(selectedLevel)) {
                    fonts[1].setPalette(1);
                    // Shows how many more points are needed. Example: cost 30 with 18 points gives
                    // 12, put into text 43.
                    final int n2 = levelCost[selectedLevel] - totalPoints;
                    if (n2 > 0) {
                        drawWrapped(challenges[0].formatText(43, n2), 1, 120, 199, 220, 17);
                    }
                }
            }
        }
        fonts[1].setPalette(0);
        drawPointsCounter(238, 11);
        // The left soft key is offered only for an unlocked level.
        if (isLevelUnlocked(selectedLevel)) {
            drawSoftKeys(1, 2);
        } else {
            drawSoftKeys(-1, 2);
        }
    }

    /**
     * Handles input on the level-select screen: left and right move the cursor within the six
     * slots of the page, back leaves the challenge pages or the screen, and confirm either opens
     * the challenge list or starts the level.
     */
    public static void updateLevelSelect() {
        ++blinkTimer;
        final int previousCursor = cursor;
        // The cursor is clamped to 0..5 and never wraps to another page.
        if (Display2.keyStates[3] < 0 && --cursor < 0) {
            cursor = 0;
        }
        if (Display2.keyStates[4] < 0 && ++cursor >= 6) {
            cursor = 6 - 1;
        }
        // selectedLevel always follows the page and cursor, even on frames with no key pressed.
        selectedLevel = page * 6 + cursor;
        // A new cursor position drops or reloads the challenges, returns to the first challenge
        // page and restarts the blink.
        if (previousCursor != cursor) {
            if (!challengeMode) {
                challenges = null;
            } else {
                Refresher.loadLevelChallenges(selectedLevel, false);
            }
            pageIndex = 0;
            blinkTimer = 0;
        }
        // Back leaves the challenge pages first; only from the first page does it return to
        // previousState.
        if (Display2.keyStates[14] < 0) {
            if (pageIndex != 0) {
                pageIndex = 0;
            } else {
                setState(previousState);
            }
        }
        // Up and down are handled before confirm, so a page change and a confirm on one frame use
        // the new page.
        updateChallengePageScroll();
        if (Display2.keyStates[13] < 0 || Display2.keyStates[5] < 0 || Display2.keyStates[5] < 0) {
            // In challenge mode the first confirm opens the challenge list; a later confirm on an
            // unlocked level marks it seen, saves and switches to state 46.
            if (pageIndex == 0 && challengeMode) {
                ++pageIndex;
            } else if (isLevelUnlocked(selectedLevel)) {
                levelUnlockState[selectedLevel] = 0;
                Refresher.saveData(true);
                if (!challengeMode) {
                    challenges = null;
                }
                setState(46);
            }
        }
    }

    /**
     * Subtracts the current shake from the clip origin so clipped drawing moves with the screen
     * shake. Example: shakeX 3 moves a clip at x 0 to x -3.
     */
    static void setClip(int x, int y, int w, int h) {
        Display2.graphics.setClip(x - shakeX, y - shakeY, w, h);
    }

    static void resetClip() {
        setClip(0, 0, 240, 320);
    }

    /**
     * Slot type 8 is the only inactive type; 7 and every other type count as active.
     */
    static boolean isSlotActive(int index) {
        switch (slotTypes[index]) {
        case 8:
            return false;
        case 7:
            return true;
        default:
            return true;
        }
    }

    /**
     * Clears to black through the shake-adjusted full-screen clip.
     */
    static void clearScreen() {
        setClip(0, 0, 240, 320);
        fillBlack();
    }

    /**
     * Draws the loading screen: a progress bar, a loading animation or tip, the loading text and
     * the percentage. Argument a is the progress so far and b the total.
     */
    static final void drawLoadingProgress(final int w, final int h, final int a, final int b) {
        // Progress 0 means a new load, so the tip chosen for the last load is dropped.
        if (a == 0) {
            tipShown = false;
        }
        if (a > 0) {
            Display2.graphics.setColor(0x1A73ED);
            // The percentage is rounded down before scaling to 240 pixels, so the bar grows in
            // 2.4-pixel steps. Example: 1 of 3 gives 33 and 79 pixels.
            fillRectClipped(0, 265, a * 100 / b * 240 / 100, 11);
        }
        // In load mode 10 neither the animation nor a tip is shown.
        if (loadMode != 10) {
            if (gameState == 47) {
                if (!tipShown) {
                    drawLoadingAnimation();
                    // In state 47 the animation runs until half the load is done, then the next
                    // tip is taken, tipIndex wraps at tipCount, and the tip stays for the rest of
                    // the load.
                    if (a + a >= b) {
                        tipTitle = SoundPlayer.getText(tipIds[tipIndex][0]);
                        tipBody = SoundPlayer.getText(tipIds[tipIndex][1]);
                        tipIndex = (tipIndex + 1) % tipCount;
                        tipShown = true;
                    }
                } else {
                    drawTipText();
                }
            } else {
                drawLoadingAnimation();
            }
        }
        fonts[0].setPalette(1);
        drawString(loadingText, 0, 120, 305, 33);
        // The percentage is drawn one line above the loading text.
        drawString(a * 100 / b + "", 0, 120, 305 - (fonts[0].height() + fonts[0].lineSpacing()), 33);
        loadingDrawn = true;
    }

    /**
     * Paints the whole screen black through whatever clip is set; callers set the clip first.
     */
    private static void fillBlack() {
        Display2.graphics.setColor(0);
        Display2.graphics.fillRect(0, 0, 240, 320);
    }

    static void clearDisplay() {
        setClip(0, 0, 240, 320);
        fillBlack();
    }

    /**
     * Returns the first of the five ranks whose stored score is at or below value, or -1 if value
     * is below all five. Ties go above the stored entry. Example: 900, 700, 500, 300, 100 with 500
     * gives 2.
     */
    private static int findRankSlot(final int u, final int value) {
        for (int i = 0; i < 5; ++i) {
            if (highScores[u][i] <= value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Lists up to three challenge descriptions under a centred, underlined heading, each with a
     * status icon on the left and a mark on the right. The argument x is not read.
     */
    private static void drawChallengeList(final int selectedOption, final int x, final int actions) {
        fonts[1].setPalette(2);
        final String unlockProceed = SoundPlayer.getText(1);
        fonts[1].measure(unlockProceed);
        final int n = Font.lastWidth() + 10;
        drawString(unlockProceed, 1, 120, 95, 17);
        drawUnderline((240 - n) / 2, 95 + 11, n);

        int lastFrame = 0;
        int y = 95 + 38;
        fonts[0].setSpacing(8);
        // Starts at challenge 6, or at 9 when actions is not 0, and records that start in
        // firstVisibleChallenge.
        int i = firstVisibleChallenge = ((actions == 0) ? 6 : 9);
        for (; i <= challenges.length && lastFrame < 3; ++lastFrame, ++i) {
            final boolean done = challenges[i].completed;
            if (sprites[1] != null) {
                final int spriteID = done ? 7 : 8;
                sprites[1].setPalette(0);
                sprites[1].drawFrame(Display2.graphics, spriteID, 10, y, 0);
            }
            // The next row starts below the wrapped description: lines drawn times the line pitch,
            // plus 10 pixels.
            final int n3 = y + drawWrapped(challenges[i].description, 0, 26, y, 188, 20)
                    * (fonts[0].height() + fonts[0].lineSpacing());
            final int code = (!challenges[i].completed) ? 2 : 0;
            sprites[1].drawFrame(Display2.graphics, code, 219, y + 5, 0);
            y = n3 + 10;
        }
        // Spacing was set to 8 for the list and is put back so other text keeps its normal
        // spacing.
        fonts[0].resetSpacing();
        fonts[0].restoreSpacing();
    }

    /**
     * Plays animation anim of sprite 1 once and then holds its last frame. Example: with length
     * 10, any time from 10 up draws at time 9.
     */
    public static void drawAnimationFrameClamped(final int segment, final int anim, final long time,
            final int x, final int y) {
        if (time >= getAnimationLength(1, anim)) {
            drawAnimationFrame(1, anim, getAnimationLength(1, anim) - 1, x, y);
            return;
        }
        drawAnimationFrame(1, anim, time, x, y);
    }

    /**
     * Draws the screen title from text id optText in the top-left title spot. The other arguments
     * are not read.
     */
    public static void drawTitle(final int optText, final int region,
            final int linebreaksCount, final int x, final int y,
            final int arg5, final int maxWidth) {
        final String text = SoundPlayer.getText(optText);
        fonts[1].measure(text);
        final int width = Font.lastWidth();
        // This offset is usually 0: a 10-character title 80 pixels wide gives -50 / 80, which
        // truncates to 0, keeping the title at y 18.
        final int slideIn = -text.length() * 5 / width;
        fonts[1].setPalette(0);
        drawStringColored(text, 1, 6, 18 - slideIn, 20, -1);
    }

    /**
     * Page 0 shows the group summary, page 1 the list from challenge 6 and page 2 the list from
     * challenge 9.
     */
    public static void drawChallengePage() {
        if (pageIndex == 0) {
            drawChallengeSummary(95, 228);
        } else if (pageIndex == 1) {
            drawChallengeList(95, 220, 0);
        } else {
            drawChallengeList(95, 220, 1);
        }
        // The up arrow shows on page 2, and on page 1 only in state 56; the down arrow shows on
        // page 1 only.
        if (pageIndex > 1 || (56 == gameState && pageIndex == 1)) {
            drawAnimationFrame(1, 12, Display2.frameCounter, 120, 129);
        }
        if (pageIndex < 2 && pageIndex != 0) {
            drawAnimationFrame(1, 14, Display2.frameCounter, 120, 215);
        }

    }

    /**
     * Draws the summary of the two challenge groups, 0-2 and 3-5. Each group gets its title, three
     * status icons, and the hint of the challenge that decides what is shown.
     */
    public static void drawChallengeSummary(final int y, final int i) {
        fonts[1].setPalette(2);
        final String unlockProceed = SoundPlayer.getText(0);
        fonts[1].measure(unlockProceed);
        // The heading is underlined 5 pixels past each side of its text.
        final int n = Font.lastWidth() + 10;
        drawString(unlockProceed, 1, 120, y, 17);
        drawUnderline((240 - n) / 2, y + 11, n);

        int spriteYCoord = y + 20;
        for (int k = 0; k < 2; ++k) {
            // Group start: 0 for the first group, 3 for the second.
            final int num = 0 + k * 3;
            fonts[1].setPalette(2);
            drawChars(challenges[num].title, 1, 6, spriteYCoord, 20);

            // the last uncompleted challenge of the group decides what is shown
            int state = 0;
            int smilieSpriteID = 3;
            char[] memo = challenges[num].hint;
            if (!challenges[num].completed) {
                state = 0;
                memo = challenges[num].hint;
                smilieSpriteID = 2;
            }
            if (!challenges[num + 1].completed) {
                state = 1;
                memo = challenges[num + 1].hint;
                smilieSpriteID = 1;
            }
            if (!challenges[num + 2].completed) {
                state = 2;
                memo = challenges[num + 2].hint;
                smilieSpriteID = 0;
            }

            // Icon s uses frame 0 when s is below smilieSpriteID and frame 2 otherwise. All three
            // done gives 3 and three frame-0 icons; an unfinished third challenge gives 0 and
            // three frame-2 icons.
            for (int s = 0; s < 3; ++s) {
                final int n3 = (s < smilieSpriteID) ? 0 : 2;
                sprites[1].drawFrame(Display2.graphics, n3, 201 + s * 11, spriteYCoord + 5, 0);
            }

            spriteYCoord += 16;
            if (sprites[1] != null) {
                // The frame 4 + state marks which of the three challenges the hint belongs to; all
                // done shows state 0 with the first hint.
                sprites[1].drawFrame(Display2.graphics, state + 4, 6, spriteYCoord + 7, 0);
                sprites[1].drawFrame(Display2.graphics, 10, 30, spriteYCoord + 3, 0);
            }
            fonts[0].setPalette(1);
            // The hint wraps at 188 pixels, and each group takes 56 pixels in all (16 + 40).
            drawWrapped(memo, 0, 46, spriteYCoord, 188, 20);
            spriteYCoord += 40;
        }
        // The summary draws its own down arrow in state 56, just under the last group.
        if (56 == gameState) {
            drawAnimationFrame(1, 14, Display2.frameCounter, 120, spriteYCoord - 10);
        }
    }

    /**
     * Draws two segments that share the point (x, y): one out to (x1, y1) and one in from (x2,
     * y2).
     */
    static void drawSegmentPair(final int x, final int y, final int x1, final int y1,
            final int width, final int color, final int x2, final int y2) {
        Refresher.drawSegment(x, y, x1, y1, width, color);
        Refresher.drawSegment(x2, y2, x, y, width, color);
    }

    /**
     * Draws one frame of the challenge results and advances animFrame. Each row has a label and a
     * star rating, and rows with no label are drawn as divider lines. A row newly completed starts
     * an award animation, at most one per frame. Once no row starts an award, the points counter
     * takes one pending award every 8 frames.
     */
    public static void drawResultsScreen() {
        drawTitle(140, 1, 11, 18, 20, -1, 5);
        int spriteYCoord = 100 - 30;
        boolean awardStarted = false;
        for (int k = 0; k < 3 * 2; ++k) {
            // A missing label draws a divider and takes 20 pixels instead of wrapped text.
            if (resultLabels[k] == null) {
                Display2.graphics.setColor(16777215);
                Display2.graphics.drawLine(100 - 30, spriteYCoord, 100 + 70, spriteYCoord);
                spriteYCoord += 20;
            } else {
                // A newly completed row (-1) is turned into state 2 here, so each award starts
                // only once; awardStarted keeps the others waiting for later frames.
                if (!awardStarted && resultValues[k][0] == -1) {
                    triggerEffect(0, animFrame);
                    ++pendingAwards;
                    resultValues[k][0] = 2;
                    effectStartFrames[0] = -1;
                    awardStarted = true;
                }
                fonts[0].setPalette(1);
                final int num = drawWrapped(resultLabels[k], 0, 5, spriteYCoord, 180, 20);
                // A single-value row in state 2 shows the clamped award animation at time 100;
                // other rows draw their stars.
                if (resultValues[k][0] == 2 && resultValues[k][1] == 1) {
                    drawAnimationFrameClamped(1, 8, 100L, 219, spriteYCoord + 5);
                } else {
                    drawStars(resultValues[k][1], resultValues[k][0], 230, spriteYCoord, animFrame + 15);
                }
                // Row height is the wrapped line count times the line pitch, plus 10 pixels.
                spriteYCoord += num * (fonts[0].height() + fonts[0].lineSpacing());
                spriteYCoord += 10;
            }
        }
        // After frame 17 with no award starting, effect 2 runs; on step 3, once all awards are
        // counted, the points gained are shown blinking on 7 of every 8 frames.
        if (!awardStarted && 17 < animFrame) {
            triggerEffect(2, animFrame);
            if (resultStep == 3 && pendingAwards == 0) {
                final char[] nextUnlock = challenges[0].formatText(141, totalPoints - previousPoints);
                fonts[1].setPalette(1);
                if (animFrame % 8 <= 6) {
                    drawCharLine(nextUnlock, 1, 180, 240, 40);
                    sprites[1].drawFrame(Display2.graphics, 0, 190, 235, 0);
                }
            }
        }
        if (effectStartFrames[2] != -1) {
            final int n2 = animFrame - effectStartFrames[2];
            // Every 8th frame after effect 2 started, one pending award moves into
            // displayedPoints. Example: started at frame 20, points rise at frames 28, 36 and so
            // on.
            if (n2 > 0 && n2 % 8 == 0 && pendingAwards > 0) {
                ++displayedPoints;
                --pendingAwards;
            }
        }
        // Drawn every frame so the counter shows each award as it is added.
        drawMedalCount(190, 260);
        ++animFrame;
        drawContinuePrompt();
    }

    /**
     * Draws the high-score table of the current level and, while a new rank waits for a name,
     * handles name entry too. The letters typed are copied into the table each frame.
     */
    public static void drawHighScoreEntry() {
        // Title 174 when the score did not place, 175 when it did.
        final int m = newRankIndex == -1 ? 174 : 175;
        drawTitle(m, 1, 11, 18, 20, -1, 5);
        fonts[1].setPalette(0);
        drawTextById(176, 1, 125, 60, 17);
        fonts[1].setPalette(1);
        drawString(formatNumber(finalScore), 1, 125, 74, 17);
        int y = 105;
        fonts[0].setPalette(1);
        drawTextById(174, 0, 205, 90, 24);
        Display2.graphics.setColor(15724288);
        Display2.graphics.drawLine(105, 100, 205, 100);
        // The table row comes from the same page and cursor that chose the level.
        final int n = page * 6 + cursor;
        for (int i = 0; i < 5; ++i) {
            fonts[1].setPalette(1);
            // The new entry's row is drawn in palette 2 so it stands out.
            if (newRankIndex == i) {
                fonts[1].setPalette(2);
            }
            drawString(formatNumber(highScores[n][i]), 1, 205, y, 24);
            drawString(new String(highScoreNames[n][i]), 0, 95, y, 24);
            // Rows step by the font's line pitch minus 4 pixels.
            y += fonts[1].height()
                    + fonts[1].lineSpacing();
            y -= 4;
        }
        fonts[1].setPalette(1);
        final char[] text = SoundPlayer
                .getTextChars((newRankIndex == -1) ? 179 : 177);
        fonts[1].setPalette(
                (newRankIndex == -1) ? 0 : 1);
        // The bottom message moves 30 pixels lower when no name is being entered.
        drawWrapped(
                text,
                1,
                129,
                172
                        + ((nameEntryDone == 0 && newRankIndex != -1) ? 0 : 30), 220, 17);
        if (newRankIndex != -1 && nameEntryDone == 0) {
            drawTextById(180, 0, 129, 207, 17);

            Display2.graphics.setColor(61423);
            fillRectClipped(94, 223, 70, 20);

            for (int j = 0; j < 3; ++j) {
                final int l = j * 21;
                // Boxes from the cursor onward get a darker fill, so letters already passed lose
                // their box.
                if (j >= nameCursor) {
                    Display2.graphics.setColor(44975);
                    fillRectClipped(100 + l, 227, 16, 12);
                }
                fonts[1].setPalette(1);
                final int x = 100 + l + 8;
                drawString("" + (char) enteredName[j], 1, x, 227, 17);
                if (j == nameCursor) {
                    drawAnimationFrame(1, 15, animFrame, x, 227);
                }

            }
            // The cursor is clamped to the three letters; left and right never wrap.
            if (Display2.keyStates[4] < 0 && ++nameCursor >= 3) {
                nameCursor = 2;
            }
            if (Display2.keyStates[3] < 0 && --nameCursor < 0) {
                nameCursor = 0;
            }
            // letters cycle through 'A'..'Z'; '?' is the unset placeholder
            if (Display2.keyStates[1] < 0) {
                // Up steps back a letter: '?' jumps to 'Z', and stepping below 'A' (to 64) wraps
                // to 'Z'.
                if (enteredName[nameCursor] == 63) {
                    enteredName[nameCursor] = 90;
                } else {
                    --enteredName[nameCursor];
                    if (enteredName[nameCursor] == 64) {
                        enteredName[nameCursor] = 90;
                    }
                }
            }
            if (Display2.keyStates[2] < 0) {
                // Down steps forward: '?' jumps to 'A', and stepping past 'Z' (to 91) wraps to
                // 'A'.
                if (enteredName[nameCursor] == 63) {
                    enteredName[nameCursor] = 65;
                } else {
                    ++enteredName[nameCursor];
                    if (enteredName[nameCursor] == 91) {
                        enteredName[nameCursor] = 65;
                    }
                }
            }
            // Copied every frame, so the saved table always holds the letters currently shown.
            highScoreNames[n][newRankIndex][0] = enteredName[0];
            highScoreNames[n][newRankIndex][1] = enteredName[1];
            highScoreNames[n][newRankIndex][2] = enteredName[2];
        }
        ++animFrame;
    }

    /**
     * Clears the full screen ignoring shake, unlike clearScreen, which goes through the
     * shake-adjusted clip.
     */
    static final void clearAll() {
        Display2.graphics.setClip(0, 0, 240, 320);
        Display2.graphics.setColor(0);
        Display2.graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Draws displayedPoints beside the points icon at a fixed place near the bottom right.
     */
    public static void drawMedalCount(int x1, int y1) {
        sprites[1].drawFrame(Display2.graphics, 0, 190, 260, 0);
        fonts[1].setPalette(2);
        drawString(displayedPoints + "", 1, 220, 260, 3);
    }

    /**
     * Counts completed flags from index 0 through b inclusive; b 2 checks the first three.
     * Argument a is not read.
     */
    public static int countCompleted(final int a, final int b) {
        int n = 0;
        for (int i = 0; i <= b; ++i) {
            if (challengeCompleted[i]) {
                ++n;
            }
        }
        return n;
    }

    /**
     * Formats a / b with its fractional digits and no trailing zeros, for b a power of ten.
     * Example with b 100: 1234 gives "12" + separator + "34", 1205 gives "12" + separator + "05",
     * 1250 gives "12" + separator + "5", and 1200 gives "12" with no separator.
     */
    public static String formatDecimal(final int a, final int b) {
        final String s = formatNumberString(a / b + "");
        int i = a % b;
        String s2;
        if (i != 0) {
            s2 = s
                    + decimalSeparator();
        } else {
            s2 = s;
        }
        // append the fractional digits
        int n = b / 10;
        // Each pass takes the next digit by dividing by a falling power of ten and stops once the
        // rest is zero.
        while (n != 0 && i > 0) {
            s2 += i / n;
            i %= n;
            n /= 10;
        }
        return s2;
    }

    /**
     * Counts completed challenges among the three starting at start.
     */
    private static int countCompletedInGroup(final int start) {
        int count = 0;
        for (int i = 0; i < 3; ++i) {
            if (challenges[i + start].completed) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Fills the result rows for a group step: rows 0 and 1 give each group's title with its
     * completed count out of 3, and rows 3 to 5 list the three challenges from start with a value
     * of 0, 1 or -1.
     */
    private static void prepareChallengeResults(final int start) {
        resultGroupStart = start;
        resultLabels[0] = challenges[0].title;
        resultValues[0][0] = countCompletedInGroup(0);
        resultValues[0][1] = 3;
        resultLabels[1] = challenges[3].title;
        resultValues[1][0] = countCompletedInGroup(3);
        resultValues[1][1] = 3;
        for (int i = 0; i < 3; ++i) {
            resultLabels[i + 3] = challenges[start + i].description;
            resultValues[i + 3][0] = 0;
            // Newly completed rows get -1, which drawResultsScreen turns into an award; a
            // challenge already completed before overrides this with 1.
            if (isNewlyCompleted(start + i)) {
                resultValues[i + 3][0] = -1;
            }
            if (wasCompleted(start + i)) {
                resultValues[i + 3][0] = 1;
            }
            resultValues[i + 3][1] = 1;
        }
        animFrame = 0;
        pendingAwards = 0;
        startResults();
    }

    /**
     * Sets resultValue to the measure that the challenge at start uses, chosen by its kind. Kinds
     * not listed leave resultValue as it was.
     */
    private static void prepareSingleResult(final int start) {
        animFrame = 0;
        resultGroupStart = start;
        // Kind 3 uses score, 26 finalScore, 14 streakValue, 1 roundCount, 2 elapsedTime truncated
        // to int, and 28 stats[4].
        if (3 == challenges[start].kind) {
            resultValue = score;
        }
        if (26 == challenges[start].kind) {
            resultValue = finalScore;
        }
        if (14 == challenges[start].kind) {
            resultValue = streakValue;
        }
        if (1 == challenges[start].kind) {
            resultValue = roundCount;
        }
        if (2 == challenges[start].kind) {
            resultValue = (int) elapsedTime;
        }
        if (28 == challenges[start].kind) {
            resultValue = stats[4];
        }
        startResults();
    }

    /**
     * Enters a results step. Steps 0 and 1 show the single challenges 0 and 3, steps 2 and 3 the
     * groups from 6 and 9, and any other step resets the animation and stats page. Step 7 also
     * places the final score in the high-score table.
     */
    public static void setResultStep(final int statusID) {
        if (statusID == 0) {
            prepareSingleResult(0);
        } else if (statusID == 1) {
            prepareSingleResult(3);
        } else if (statusID == 2) {
            prepareChallengeResults(6);
        } else if (statusID == 3) {
            prepareChallengeResults(9);
            animFrame = 0;
        } else {
            animFrame = (statsPage = 0);
        }
        if (statusID == 7) {
            final int level = page * 6 + cursor;
            // -1 means the score did not reach any of the five ranks and the table stays
            // unchanged.
            newRankIndex = findRankSlot(level, finalScore);
            if (newRankIndex != -1) {
                final int slot = newRankIndex;

                // shift lower entries down to make room for the new one
                for (int rank = 3; rank >= slot; --rank) {
                    // Moves entries from rank 3 down to the new slot one place lower; the old
                    // fifth entry is dropped. Example with slot 1: 3 goes to 4, 2 to 3 and 1 to 2,
                    // then slot 1 gets the new score.
                    highScores[level][rank + 1] = highScores[level][rank];
                    System.arraycopy(highScoreNames[level][rank], 0, highScoreNames[level][rank + 1],
                            0, 3);
                }
                highScores[level][slot] = finalScore;
                // Starts the name from the current entered letters; drawHighScoreEntry keeps
                // updating it while they change.
                System.arraycopy(enteredName, 0, highScoreNames[level][slot], 0, 3);
                nameCursor = 0;
            }
            animFrame = 0;
        }
        // Stored last because the preparation above may read animFrame state but never resultStep.
        resultStep = statusID;
    }

    /**
     * Draws the current help page with its counter and arrows. There are two page sets: the one
     * for state 16, and the other for all other states. Each page has a heading text and a body
     * text, and some headings are shared by several pages. Nothing is drawn while helpHidden is
     * set.
     */
    final static void drawHelp() {
        if (helpHidden) {
            return;
        }

        clearAll();
        fonts[0].setPalette(1);

        // State 16 uses 17 pages; its first nine bodies are drawn with an icon and the heading
        // uses palette 0.
        if (gameState == 16) {
            fonts[1].setPalette(0);
            drawString(SoundPlayer.getText(50), 1, 6, 2, 20);
            fonts[1].setPalette(1);
            // The counter is one-based. Left and right triangles are drawn only when an earlier or
            // later page exists.
            drawString("" + (selectedIndex + 1) + "/" + helpPageCount, 1, 120, 318 - 28, 3);
            drawSoftKeys(-1, 2);
            Display2.graphics.setColor(16777215);
            if (selectedIndex != 0) {
                Display2.graphics.fillTriangle(85, 290, 95, 295, 95, 285);
            }
            if (selectedIndex != helpPageCount - 1) {
                Display2.graphics.fillTriangle(155, 290, 145, 295, 145, 285);
            }
            // h stays -1 for a page number with no case, so the heading is skipped.
            int h = -1;
            switch (selectedIndex) {
            case 0:
                h = 51;
                drawHelpTextWithIcon(52, 166, 200, 6);
                break;
            case 1:
                h = 53;
                drawHelpTextWithIcon(54, 166, 200, 6);
                break;
            case 2:
                h = 55;
                drawHelpTextWithIcon(56, 166, 200, 6);
                break;
            case 3:
                h = 57;
                drawHelpTextWithIcon(58, 166, 200, 6);
                break;
            case 4:
                h = 59;
                drawHelpTextWithIcon(60, 166, 200, 6);
                break;
            case 5:
                h = 61;
                drawHelpTextWithIcon(62, 166, 200, 6);
                break;
            case 6:
                h = 61;
                drawHelpTextWithIcon(63, 166, 200, 6);
                break;
            case 7:
                h = 61;
                drawHelpTextWithIcon(64, 166, 200, 6);
                break;
            case 8:
                h = 65;
                drawHelpTextWithIcon(66, 166, 200, 6);
                break;
            case 9:
                h = 67;
                drawHelpText(68, 166, 180);
                break;
            case 10:
                h = 69;
                drawHelpText(70, 166, 180);
                break;
            case 11:
                h = 71;
                drawHelpText(72, 166, 180);
                break;
            case 12:
                h = 71;
                drawHelpText(73, 166, 180);
                break;
            case 13:
                h = 71;
                drawHelpText(74, 166, 180);
                break;
            case 14:
                h = 71;
                drawHelpText(75, 166, 180);
                break;
            case 15:
                h = 76;
                drawHelpText(77, 166, 200);
                break;
            case 16:
                h = 78;
                drawHelpText(79, 166, 200);
                break;
            default:
                break;
            }
            if (h > -1) {
                fonts[1].setPalette(0);
                drawString(SoundPlayer.getText(h), 1, 120, 18 + 18, 3);
            }
        } else {
            // The other set has 15 pages with text-only bodies, and its headings use palette 2.
            drawSoftKeys(-1, 2);

            fonts[1].setPalette(0);
            drawTextById(49, 1, 120, 18, 3);
            fonts[1].setPalette(1);
            drawString(
                    "" + (selectedIndex + 1) + "/" + helpPageCount, 1, 120,
                    318 - 28, 3);
            Display2.graphics.setColor(16777215);
            if (selectedIndex != 0) {
                Display2.graphics.fillTriangle(85, 290, 95, 295, 95, 285);
            }
            if (selectedIndex != helpPageCount - 1) {
                Display2.graphics.fillTriangle(155, 290, 145, 295, 145, 285);
            }
            int h = -1;
            switch (selectedIndex) {
            case 0:
                h = 50;
                drawHelpText(51, 168, 200);
                break;
            case 1:
                h = 52;
                drawHelpText(53, 168, 200);
                break;
            case 2:
                h = 54;
                drawHelpText(55, 168, 200);
                break;
            case 3:
                h = 56;
                drawHelpText(57, 168, 200);
                break;
            case 4:
                h = 58;
                drawHelpText(59, 168, 200);
                break;
            case 5:
                h = 60;
                drawHelpText(61, 168, 200);
                break;
            case 6:
                h = 62;
                drawHelpText(63, 168, 200);
                break;
            case 7:
                h = 64;
                drawHelpText(65, 168, 180);
                break;
            case 8:
                h = 66;
                drawHelpText(67, 168, 180);
                break;
            case 9:
                h = 68;
                drawHelpText(69, 168, 180);
                break;
            case 10:
                h = 68;
                drawHelpText(70, 168, 180);
                break;
            case 11:
                h = 68;
                drawHelpText(71, 168, 180);
                break;
            case 12:
                h = 68;
                drawHelpText(72, 168, 180);
                break;
            case 13:
                h = 73;
                drawHelpText(74, 168, 200);
                break;
            case 14:
                h = 75;
                drawHelpText(76, 168, 200);
                break;
            default:
                break;
            }
            if (h > -1) {
                fonts[1].setPalette(2);
                drawString(SoundPlayer.getText(h), 1, 120, 18 + 18, 3);
            }
        }
    }

    /**
     * Handles help input: it sets the page count for the current set, goes back on the back key,
     * and moves between pages with left and right, restarting helpTimer on each move.
     */
    final static void updateHelp() {
        if (gameState == 16) {
            // 17 pages in state 16 and 15 otherwise; these counts match the cases in drawHelp.
            helpPageCount = 16 + 1;
        } else {
            helpPageCount = 15;
        }
        // While helpReset is set, the screen is pinned to the first page with its timer at zero on
        // every frame.
        if (helpReset) {
            helpTimer = 0;
            selectedIndex = 0;
        }
        // Back from state 16 goes to state 13 at step 1; elsewhere it returns to previousState.
        if (Display2.keyStates[14] < 0) {
            if (gameState == 16) {
                setState(13);
                stateStep = 1;
            } else {
                setState(previousState);
            }
        }
        // Left is checked first, so pressing both keys moves back only.
        if (Display2.keyStates[3] < 0) {
            if (selectedIndex > 0) {
                --selectedIndex;
                helpTimer = 0;
            }
        } else if (Display2.keyStates[4] < 0) {
            if (selectedIndex < helpPageCount - 1) {
                ++selectedIndex;
                helpTimer = 0;
            }
        }
        ++helpTimer;
    }

    /**
     * Collection rows hold pairs of state and level. A region is empty when every state slot is 0.
     * Example: {0, 3, 0, 4} is empty.
     */
    private static boolean isRegionEmpty(final int n) {
        for (int i = 0; i < collection[n].length / 2; ++i) {
            if (collection[n][i << 1] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Plays the preview of the entry the cursor is on.
     */
    private static void previewSelection() {
        playPreview(12, collectionRegion, collectionEntry);
    }

    /**
     * Draws the collection screen. It shows six region tabs with new markers, arrows toward
     * regions that have entries, and the current entry with its status. Entry states are 0 for
     * locked, 1 for unlocked and 2 for new.
     */
    static void drawCollection() {
        collectionDirty = false;

        // The background image is rebuilt only when marked for redraw and only in state 27;
        // otherwise the cached image is reused.
        if (collectionRedraw) {
            if (gameState == 27) {
                final Graphics graphics = backgroundImage.getGraphics();

                sprites[5].setPalette(0);
                sprites[5].drawFrame(graphics, 0, 0, 0, 0);

                drawPanel(graphics, 0, 50, 240, 213, -29, 0);
                drawPanel(graphics, 0, 52, 240, 35, -29, 3516895);

                // The preview sprite takes the entry's state value as its palette.
                sprites[4].setPalette(collection[collectionRegion][collectionEntry << 1]);
                sprites[4].drawFrame(graphics, 0, 110, 110, 0);

                collectionRedraw = false;
            }
        }

        Display2.graphics.drawImage(backgroundImage, 0, 0, 0);
        fonts[1].setPalette(0);
        drawStringColored(SoundPlayer.getText(336), 1, 6, 18, 20, -1);

        // Tabs use frame i * 2 on a diagonal; the current region uses palette 1.
        for (int i = 0; i < 6; ++i) {

            final int codeStamp = i << 1;
            int palette = 0;
            if (i == collectionRegion) {
                palette = 1;
            }
            sprites[3].setPalette(palette);
            sprites[3].drawFrame(Display2.graphics, codeStamp, 30 + i * 30, 51 - i * 4, 0);

            boolean stamp = false;

            // look for entries in this region marked as new
            for (int entry = 0; entry < collection[i].length / 2; ++entry) {
                if (collection[i][entry << 1] == 2) {
                    stamp = true;
                    break;
                }
            }

            if (stamp) {
                sprites[9].setPalette(0);
                sprites[9].drawFrame(Display2.graphics, 24, 29 + i * 30, 50 - i * 4, 0);
            }
        }

        // Scans left, skipping empty regions, and shows the left arrow only if a region with
        // entries exists.
        int lastColumn = collectionRegion - 1;
        while (lastColumn >= 0 && isRegionEmpty(lastColumn)) {
            --lastColumn;
        }
        if (lastColumn != collectionRegion && lastColumn >= 0 && !isRegionEmpty(lastColumn)) {
            drawAnimationFrame(8, 0, 0L, 25, 62);
        }

        // The same scan to the right, up to region 5.
        lastColumn = collectionRegion + 1;
        while (lastColumn < 6 && isRegionEmpty(lastColumn)) {
            ++lastColumn;
        }
        if (lastColumn != collectionRegion && lastColumn < 6 && !isRegionEmpty(lastColumn)) {
            drawAnimationFrame(8, 2, 0L, 215, 38);
        }

        fonts[1].setPalette(2);
        drawStringColored(SoundPlayer.getText(339 - 2 + collectionRegion), 1, 10, 93, 20, -1);

        // Unlocked entries show their picture, a mark when chosen and a stamp when new; a locked
        // entry shows a fixed frame of the lock animation.
        if (getEntryState(collectionRegion, collectionEntry) >= 1) {
            drawAnimationFrame(12, 0, 0L, 156, 154);
            if (selectedEntries[collectionRegion] == collectionEntry) {
                sprites[1].drawFrame(Display2.graphics, 22, 186, 119, 0);
            }
            if (getEntryState(collectionRegion, collectionEntry) == 2) {
                sprites[9].drawFrame(Display2.graphics, 24, 206, 124, 0);
            }
        } else {
            drawAnimationFrame(8, 4, 2L, 156, 154);
            collectionDirty = true;
        }

        fonts[1].setPalette(0);
        // The entry counter is one-based; the up and down arrows show only when a neighbour entry
        // exists.
        drawString("" + (collectionEntry + 1) + "/" + collection[collectionRegion].length / 2, 1, 159, 191, 3);
        if (collectionEntry > 0) {
            drawAnimationFrame(1, 12, 0L, 158, 112);
        }
        if (collectionEntry < collection[collectionRegion].length / 2 - 1) {
            drawAnimationFrame(1, 14, 0L, 158, 202);
        }
        // The select soft key is offered only for an unlocked entry that is not already chosen.
        if (getEntryState(collectionRegion, collectionEntry) < 1 || (selectedEntries[collectionRegion] == collectionEntry)) {
            drawSoftKeys(-1, 2);
        } else {
            drawSoftKeys(1, 2);
        }
    }

    /**
     * Handles collection input: left and right change region, up and down change entry, back saves
     * and leaves, and confirm chooses the current entry. It always returns false.
     */
    static boolean updateCollection() {
        if (Display2.keyStates[3] < 0) {
            collectionRedraw = true;

            // The entry position is saved per region, so coming back to a region restores where
            // the cursor was.
            savedEntries[collectionRegion] = collectionEntry;

            int i = collectionRegion - 1;

            while (i >= 0 && isRegionEmpty(i)) {
                --i;
            }

            // Moves to the nearest region with entries; if none exists on that side, the region
            // stays the same.
            if (i != collectionRegion && i >= 0 && !isRegionEmpty(i)) {
                collectionRegion = i;
            }

            collectionEntry = savedEntries[collectionRegion];
            collectionDirty = true;

        }
        if (Display2.keyStates[4] < 0) {
            collectionRedraw = true;

            savedEntries[collectionRegion] = collectionEntry;

            int i = collectionRegion + 1;

            while (i < 6 && isRegionEmpty(i)) {
                ++i;
            }
            if (i != collectionRegion && i < 6 && !isRegionEmpty(i)) {
                collectionRegion = i;
            }
            collectionEntry = savedEntries[collectionRegion];
            collectionDirty = true;

        }
        // The entry is clamped at 0, and an unlocked entry starts its preview as soon as the
        // cursor reaches it.
        if (Display2.keyStates[1] < 0) {
            collectionRedraw = true;
            --collectionEntry;

            if (collectionEntry < 0) {
                collectionEntry = 0;
            }

            collectionDirty = true;

            if (getEntryState(collectionRegion, collectionEntry) >= 1) {
                previewSelection();
            }

        }

        if (Display2.keyStates[2] < 0) {
            collectionRedraw = true;
            ++collectionEntry;

            // The entry is clamped to the last pair of the region's row.
            if (collectionEntry >= collection[collectionRegion].length / 2) {
                collectionEntry = collection[collectionRegion].length / 2 - 1;
            }

            collectionDirty = true;

            if (getEntryState(collectionRegion, collectionEntry) >= 1) {
                previewSelection();
            }

        }

        // Back saves before leaving for state 13 at step 1.
        if (Display2.keyStates[14] < 0) {
            Refresher.saveData(true);
            setState(13);
            stateStep = 1;
            collectionDirty = true;
        }

        if (Display2.keyStates[13] < 0 || Display2.keyStates[5] < 0 || Display2.keyStates[5] < 0) {
            if (getEntryState(collectionRegion, collectionEntry) >= 1) {
                selectedEntries[collectionRegion] = collectionEntry;
                if (getEntryState(collectionRegion, collectionEntry) == 2) {
                    // Choosing a new entry also clears its new mark, from 2 to 1; locked entries
                    // cannot be chosen.
                    collection[collectionRegion][collectionEntry << 1] = 1;
                }
                Refresher.saveData(true);
            }
            collectionDirty = true;
        }
        return false;
    }

    /**
     * Puts every level back to state 2 except level 0, which gets 0, and resets every chosen
     * collection entry to the first one, then saves.
     */
    static void resetProgress() {
        for (int i = 0; i < levelUnlockState.length; ++i) {
            levelUnlockState[i] = 2;
        }
        levelUnlockState[0] = 0;

        for (int i = 0; i < selectedEntries.length; ++i) {
            selectedEntries[i] = 0;
        }
        Refresher.saveData(true);
    }

    /**
     * Builds the final score and its breakdown rows from score, the averaged sample bonus, the
     * time bonus and the extra bonus.
     */
    private static void computeFinalScore() {
        averageBonus = 0;
        if (sampleCount > 0) {
            averageBonus = sampleSum / sampleCount;
            // Scales the average by 18/256. Example: a sum of 1280 over 10 samples gives 128, and
            // 128 * 18 / 256 = 9. With no samples the bonus stays 0.
            averageBonus = (averageBonus * 18 / 256);
        }
        // Runs before the breakdown is filled so timeBonus and extraBonus are current.
        updateBonuses();
        scoreBreakdown[0][1] = score;
        scoreBreakdown[1][1] = averageBonus;
        scoreBreakdown[2][1] = (int) timeBonus;
        scoreBreakdown[3][1] = extraBonus;
        finalScore = score + extraBonus + averageBonus + (int) timeBonus;
    }

    /**
     * Checks each of the 12 challenges of the level at the end of a run, marks new completions,
     * stores each result in the level's history, records a few figures and saves. It does nothing
     * when no challenges are loaded.
     */
    public static void evaluateChallenges() {
        if (challenges == null) {
            return;
        }
        // Runs first so a kind 26 check compares the final score of this run.
        computeFinalScore();
        int i = 0;
        while (i < 12) {
            if (!challenges[i].completed) {
                Challenge challenge = challenges[i];
                // Challenges in mode 1 are never evaluated here, and already completed ones are
                // skipped.
                if (challenge.mode != 1) {
                    switch (challenge.kind) {
                    // Each kind compares one measure against target through Challenge.compare with
                    // the challenge's own comparison rule.
                    case 6:
                        challenge.completed = Challenge.compare(challenge.comparison, 0, challenge.target);
                        break;
                    case 7:
                        challenge.completed = Challenge.compare(challenge.comparison, 0, challenge.target);
                        break;
                    case 4:
                        challenge.completed = Challenge.compare(0, 0, goalFlag);
                        break;
                    case 3:
                        // Kind 3 with one parameter compares the score; with any other parameter
                        // count it counts as done once target has dropped to 0 or below.
                        if (challenge.params.length == 1) {
                            challenge.completed = Challenge.compare(challenge.comparison, score, challenge.target);
                            break;
                        }
                        challenge.completed = (challenge.target <= 0);
                        break;
                    case 1:
                        challenge.completed = Challenge.compare(challenge.comparison,
                                roundCount, challenge.target);
                        break;
                    case 2:
                        challenge.completed = Challenge.compare(challenge.comparison, elapsedTime, challenge.target);
                        break;
                    case 22:
                        challenge.completed = Challenge.compare(challenge.comparison, challenge.progress, challenge.target);
                        break;
                    case 26:
                        challenge.completed = Challenge.compare(challenge.comparison, finalScore, challenge.target);
                        break;
                    default:
                        break;
                    }
                    // Status 1 is set only for challenges completed by this evaluation.
                    if (challenge.completed) {
                        challenge.status = 1;
                    }
                }
                // challengeCompleted is written only for challenges that were open before this
                // run, so a true value means completed in this run.
                challengeCompleted[i] = challenge.completed;
            }
            // History is updated for every challenge, completed before or not.
            challengeHistory[page * 6 + cursor][i] = challenges[i].completed;
            ++i;
        }
        // The record slots get the score, bestValue and the round count plus one.
        records[0] = score;
        records[4] = bestValue;
        records[7] = (roundCount + 1);
        Refresher.saveData(true);
    }

    /**
     * Sets detail level 5, except outside challenge mode on a page whose flag is 1, where it is 4.
     */
    static void updateDetailLevel() {
        detailLevel = 5;
        if (!challengeMode) {
            if (pageFlags[page] == 1) {
                detailLevel = 4;
                return;
            } else if (graphicsMode == 0 || graphicsMode == 1) {
                detailLevel = 5;
            } else if (graphicsMode == 0) {
                detailLevel = 6;
            }
        }
    }

    /**
     * Shows a strip across the middle of the screen with notice 188 or 189 while
     * showChallengeNotice is set.
     */
    private static void drawChallengeNotice() {
        if (!showChallengeNotice) {
            return;
        }

        int n = -1;
        if (challenges != null) {
            boolean b = false;
            boolean b2 = false;
            int i = 0;
            // With challenges loaded, any challenge completed in this run picks notice 0; if none
            // was, an open challenge picks notice 1, and if all are done no notice is shown.
            while (i < challengeCompleted.length) {
                if (challengeCompleted[i]) {
                    b = true;
                    break;
                } else {
                    if (!challenges[i].completed) {
                        b2 = true;
                    }
                    ++i;
                }
            }
            if (b) {
                n = 0;
            } else if (b2) {
                n = 1;
            }
        } else {
            // Without challenges, notice 0 means the final score would enter the high-score table
            // and notice 1 means it would not.
            computeFinalScore();
            final int p = page * 6 + cursor;
            if (findRankSlot(p, finalScore) != -1) {
                n = 0;
            } else {
                n = 1;
            }
        }
        if (n == -1) {
            return;
        }
        if (n < 2) {
            Display2.graphics.setColor(147263);
            // The strip is centred on y 160 and is as tall as one full font height, that is twice
            // halfHeight.
            Display2.graphics.fillRect(0, 160 - fonts[1].halfHeight(), 240, fonts[1].halfHeight() << 1);
            fonts[1].setPalette(1);
            drawWrappedTextById(n + 188, 1, 120, 160, 220, 3);
        }
    }

    /**
     * Draws one page of the statistics and handles its left and right keys. Page 0 is a bar chart;
     * the other pages are rows of labelled values. Each statPages entry holds a title row {text
     * id, icon frame} followed by data rows {text id, value, unit index or -1, divisor or 0}.
     */
    public static void drawStatistics() {
        // Left is clamped at page 0 and right at the last page.
        if (Display2.keyStates[3] < 0 && --statsPage < 0) {
            statsPage = 0;
        }
        if (Display2.keyStates[4] < 0) {
            // When right lands on page 1, the method returns before drawing, so that frame shows
            // nothing new.
            if (++statsPage == 1) {
                return;
            }
            if (statsPage >= statPages.length) {
                statsPage = statPages.length - 1;
            }
        }
        fonts[0].setPalette(1);
        drawTitle(142, 1, 11, 18, 20, -1, 5);
        final int[][] array = statPages[statsPage];
        final char[] text = SoundPlayer.getTextChars(array[0][0]);
        final char[] a = wrapChars(text, 1, 100);
        fonts[1].measureChars(a);
        // Page 0 draws its title next to an icon, offset 15 pixels right of centre; other pages
        // centre the title alone.
        if (statsPage > 0) {
            fonts[1].setPalette(1);
            drawCharLine(a, 1, 120, 86, 3);
        } else {
            fonts[1].measureChars(a);
            final int n = (240 - Font.lastWidth() >> 1) + 15;
            sprites[1].drawFrame(Display2.graphics, array[0][1], n - 2 - 35, 71, 0);
            fonts[1].setPalette(1);
            drawChars(a, 1, n, 86, 6);
        }
        if (statsPage > 0) {
            drawAnimationFrame(1, 11, animFrame, 30, 89);
        }
        if (statsPage < statPages.length - 1) {
            drawAnimationFrame(1, 13, animFrame, 210, 89);
        }
        if (statsPage == 0) {
            // Finds the highest and lowest values among the data rows so the bars can be scaled
            // and coloured.
            int i = Integer.MIN_VALUE;
            int k = Integer.MAX_VALUE;
            for (int l = 1; l < array.length; ++l) {
                final int n2 = array[l][1];
                if (n2 > i) {
                    i = n2;
                }
                if (n2 < k) {
                    k = n2;
                }
            }
            // Total chart width is 40 pixels per bar plus 10 between bars. Example with three
            // bars: 140 wide, starting at x 50, with bars at 50, 100 and 150.
            final int n3 = 40 * (array.length - 1) + 10
                    * (array.length - 2);
            final int n4 = 240 - n3 >> 1;
            // bar chart; the highest and lowest values get their own colours
            for (int l = 1; l < array.length; ++l) {
                final int n5 = array[l][1];
                int n6 = 0;
                if (i != 0) {
                    // Bar height is scaled to 80 pixels for the highest value, plus a fixed 10.
                    // Example: 100 against a top of 200 gives 40 + 10, so the bar rises 50 pixels
                    // from y 200.
                    n6 = n5 * 80 / i;
                }
                int color = 49401;
                if (n5 == i) {
                    color = 16753152;
                }
                // The lowest value's colour is set after the highest's, so when all values are
                // equal the lowest colour wins.
                if (n5 == k) {
                    color = 16751258;
                }
                final int n7 = n4 + (l - 1) * 50;
                final int n8 = n6 + 10;
                Display2.graphics.setColor(color);
                Display2.fillArea(n7, 200 - n8, 40, n8);
                fonts[0].setPalette(0);
                drawString(formatNumber(n5), 0, n7 + 38, 200 - n8 + 1, 24);
                sprites[1].drawFrame(Display2.graphics, l + 48 - 1, n7 + 3, 206,
                        0);
            }
            Display2.graphics.setColor(4144959);
            // The base line is 16 pixels wider than the bars and 4 pixels thick at y 200.
            final int n10 = n3 + 16;
            fillRectClipped(240 - n10 >> 1, 200, n10, 4);
            ++animFrame;
            return;
        }
        // Rows start at y 120, with labels wrapped at 120 pixels from x 15 and values
        // right-aligned at x 210.
        int min = 120;
        for (int row = 1; row < array.length; ++row) {
            final int lines = drawWrapped(SoundPlayer.getTextChars(array[row][0]),
                    0, 15, min, 120, 20);
            fonts[1].setPalette(1);
            final int n11 = array[row][1];
            String label;
            // A non-zero divisor shows the value as a decimal through formatDecimal; otherwise it
            // is shown as a whole number.
            if (array[row][3] != 0) {
                label = formatDecimal(n11, array[row][3]);
            } else {
                label = formatNumber(n11);
            }
            drawString(label, 1, 210, min, 24);
            // A unit index other than -1 adds that unit's text just after the value.
            if (array[row][2] != -1) {
                drawString(SoundPlayer.getText(unitTextIds[array[row][2]]), 0, 210, min + 1, 20);
            }
            // Each row takes its wrapped line count times the line pitch, plus 4 pixels.
            min += lines * (fonts[1].height() + fonts[1].lineSpacing());
            min += 4;
        }
        ++animFrame;
    }

    /**
     * Shows the levels that this run made affordable, whose cost lies above previousPoints and at
     * or below totalPoints. They appear as 240-pixel cards that slide across one after another
     * every 24 frames, starting at frame 6.
     */
    public static void drawUnlocks() {
        drawTitle(169, 1, 11, 18, 20, -1, 5);
        fonts[0].setPalette(1);
        char[] array = wrapChars(SoundPlayer.getTextChars(170), 0, 220);
        drawCharLine(array, 0, 125, 80, 17);
        fonts[1].setPalette(1);
        drawTextByIdCentered(171, 1, 120, 220, 17);
        int c = countUnlocksBetween(previousPoints, totalPoints);
        if (6 <= animFrame) {
            int n2 = animFrame - 6;
            // The offset jumps one card every 24 frames and stops at the last card. Example with 3
            // cards: frames 6-29 give 5, frames 30-53 give -235, and later frames give -475.
            int n3 = 5 - n2 / 24 * 240;
            if (n2 >= c * 24) {
                n3 = 5 - (c - 1) * 240;
            }
            int i = 0;
            for (int j = 0; j < levelCost.length; ++j) {
                if (levelCost[j] <= totalPoints && levelCost[j] > previousPoints) {
                    // Card i lands at x 65 when the offset is 5 - i * 240; earlier cards have then
                    // moved 240 pixels per step to the right.
                    final int m = 80 - n3 - i * 240 - 10;
                    int n4 = levelInfo[j][3] << 1;
                    sprites[9].drawFrame(Display2.graphics, n4, m - 35, 146, 0);
                    sprites[9].setPalette(0);
                    int n5 = j / 6;
                    fonts[1].setPalette(1);
                    drawTextById(n5 + 121, 1, m, 146, 20);
                    String name = SoundPlayer.getText(125 + levelInfo[j][3]);
                    // number levels that share a theme within the same page
                    int n6 = j;
                    int n7 = 0;
                    int n8 = 0;
                    int n9 = levelInfo[n6][3];
                    int n10 = n6 / 6 * 6;
                    // Counts levels on the same page sharing this theme, and how many of them come
                    // earlier.
                    for (int n11 = n10; n11 < n10 + 6; ++n11) {
                        if (levelInfo[n11][3] == n9) {
                            ++n8;
                            if (n11 < n6) {
                                ++n7;
                            }
                        }
                    }
                    int n12;
                    // Only a shared theme gets a number. Example: themes 2, 5, 2 on a page make
                    // the third level "# 2".
                    if (n8 <= 1) {
                        n12 = -1;
                    } else {
                        n12 = n7;
                    }
                    if (n12 >= 0) {
                        name = name + " # " + (n12 + 1);
                    }
                    fonts[1].setPalette(0);
                    drawString(name, 1, m, 161, 20);
                    sprites[1].drawFrame(Display2.graphics, 0, m + 110, 152, 0);
                    fonts[0].setPalette(1);
                    drawString("" + levelCost[j], 0, m + 120, 148, 20);

                    ++i;
                }
            }
        }
        drawContinuePrompt();
        ++animFrame;
    }

    /**
     * Shows which collection regions gained new entries, with each region's tab centred in a row.
     */
    public static void drawNewItems() {
        drawTitle(169, 1, 11, 18, 20, -1, 5);
        fonts[1].setPalette(2);
        drawWrappedTextById(172, 1, 125, 80, 200, 17);
        final String text = SoundPlayer.getText(173);
        final char[] chars = new char[text.length()];
        int count = 0;
        // drop each backslash and the character after it
        for (int i = 0; i < text.length(); ++i) {
            final char ch = text.charAt(i);
            if (ch == '\\') {
                ++i;
            } else {
                chars[count] = ch;
                ++count;
            }
        }
        fonts[1].setPalette(1);
        // The character array keeps its full length; only the first count characters were filled.
        drawCharsInBox(chars, 1, 120, 220, 3, 190, 3);
        final int n = 35;
        final int n2 = 10;
        final int cj = newItemCount;
        // The row is newItemCount icons 35 wide with 10 between them, centred. Example: 2 regions
        // make 80 pixels starting at x 80, with icons at 80 and 125.
        final int n3 = 240 - (cj * n + (cj - 1) * n2) >> 1;
        int n4 = 0;
        for (int i = 0; i < 6; ++i) {
            if (newItemRegions[i]) {
                sprites[3].setPalette(1);
                final int n5 = i << 1;
                // Tabs step 45 pixels (35 + 10) and use each region's frame i * 2 with palette 1,
                // with the new marker drawn above.
                final int n6 = n3 + n4 * 45;
                sprites[3].drawFrame(Display2.graphics, n5, n6, 130, 0);
                sprites[9].drawFrame(Display2.graphics, 24, n6, 85, 0);
                ++n4;
            }
        }
        drawContinuePrompt();
        ++animFrame;
    }

    /**
     * Copies the text of seven tips from string table 1 of the "/SC" pack into tips so they can be
     * shown without the pack open.
     */
    static final void loadTips() {
        try {
            SoundPlayer.openPack("/SC");
            SoundPlayer.loadStrings(1);
            for (int i = 0; i < 7; ++i) {
                for (int j = 0; j < tipIds[0].length; ++j) {
                    tips[i][j] = SoundPlayer.getText(tipIds[i][j]);
                }
            }
            SoundPlayer.closePack();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Takes the next of the seven loaded tips and wraps after the seventh; in load mode 10 the tip
     * stays unchanged.
     */
    static final void nextTip() {
        if (loadMode != 10) {
            tipTitle = tips[nextTipIndex][0];
            tipBody = tips[nextTipIndex][1];
            nextTipIndex = (nextTipIndex + 1) % 7;
        }
    }

    /**
     * Moves between the three challenge pages with up and down. In state 56, page 0 can be left by
     * pressing down and pages 1 and 2 step by one. In other states up always lands on page 1 and
     * down on page 2, so page 0 is reached only through updateLevelSelect.
     */
    public static void updateChallengePageScroll() {
        if (pageIndex == 0) {
            if (56 == gameState
                    && Display2.keyStates[2] < 0) {
                pageIndex = 1;
                return;
            }
            return;
        } else {
            // Up steps back with a floor of 0, then outside state 56 is forced to page 1.
            if (Display2.keyStates[1] < 0) {
                if (--pageIndex < 0) {
                    pageIndex = 0;
                }
                if (56 != gameState) {
                    pageIndex = 1;
                }
            }
            if ((Display2.keyStates[2] < 0)) {
                if (++pageIndex > 2) {
                    pageIndex = 2;
                }
                if (56 != gameState) {
                    pageIndex = 2;
                }
            }
        }
    }

    /**
     * Advances the results flow when either confirm key is pressed. Steps 0 to 3 show the
     * challenges, 4 the unlocks and 5 the new items. Steps 6 and 7 show the table and name entry.
     * The flow ends by raising stateStep, once or twice.
     */
    public static void updateResults() {
        // b is true when key state 5 or key state 13 is negative, meaning a confirm press.
        final boolean b = !(Display2.keyStates[5] >= 0 && Display2.keyStates[5] >= 0
                && Display2.keyStates[13] >= 0);
        if (resultStep == 0) {
            if (b) {
                // The points counter jumps to previousPoints plus the challenges completed so far,
                // so a skipped animation still shows the right total.
                displayedPoints = previousPoints + countCompleted(0, 2);
                setResultStep(++resultStep);
            }
        } else if (resultStep == 1) {
            if (b) {
                displayedPoints = previousPoints + countCompleted(0, 5);
                setResultStep(++resultStep);
            }
        } else if (resultStep == 2 || resultStep == 3) {
            if (b) {
                // For the group steps the count runs through the last challenge of the group
                // shown, resultGroupStart + 2.
                displayedPoints = previousPoints + countCompleted(0, resultGroupStart + 2);
                setResultStep(++resultStep);
                // The completion flags are cleared only after step 3's rows have been built by
                // setResultStep.
                if (resultStep == 3) {
                    for (int i = 0; i < 12; ++i) {
                        challengeCompleted[i] = false;
                    }
                }
            }
        } else if (resultStep == 4) {
            if (b) {
                ++resultStep;
                // Leaving step 4 marks the level's collection entries as new before step 5 shows
                // them.
                markNewItems(page * 6 + cursor);
                animFrame = 0;
            }
        } else if (resultStep == 5 && b) {
            ++stateStep;
            // stateStep moves twice when the credits were already seen or the game cannot
            // continue, skipping the step after results.
            if (creditsSeen || !canContinue()) {
                ++stateStep;
            }
        }
        // With no levels unlocked in this run, step 4 is passed over at once, after the new items
        // are still marked.
        if (resultStep == 4 && countUnlocksBetween(previousPoints, totalPoints) <= 0) {
            markNewItems(page * 6 + cursor);
            resultStep = 5;
        }
        // With no region gaining items, step 5 ends without waiting for a key.
        if (resultStep == 5 && newItemCount == 0) {
            ++stateStep;
            if (creditsSeen || !canContinue()) {
                ++stateStep;
            }
        }
        // Step 6 waits for confirm and then opens step 7 with its animation restarted.
        if (resultStep == 6) {
            if (b) {
                resultStep = 7;
                animFrame = 0;
                return;
            }
        } else if (resultStep == 7 && b) {
            Refresher.saveData(true);
            // On step 7 the first confirm, while a new rank waits for its name, only closes name
            // entry; the next confirm leaves.
            if (nameEntryDone == 0 && newRankIndex != -1) {
                ++nameEntryDone;
                return;
            }
            ++stateStep;
            if (creditsSeen || !canContinue()) {
                ++stateStep;
            }
        }
    }

    /**
     * Marks as new (state 2) every locked entry whose level slot equals n, and counts how many
     * regions got one. Example: row {0, 4, 1, 4, 0, 7} with n 4 changes only the first entry; the
     * second is already 1.
     */
    public static void markNewItems(final int n) {
        newItemCount = 0;
        for (int i = 0; i < collection.length; ++i) {
            newItemRegions[i] = false;
            for (int j = 0; j < collection[i].length / 2; ++j) {
                // Only entries still in state 0 change, so unlocked or already new entries keep
                // their state.
                if (collection[i][(j << 1) + 1] == n
                        && collection[i][j << 1] == 0) {
                    collection[i][j << 1] = 2;
                    newItemRegions[i] |= true;
                }
            }
            // newItemCount counts regions, not entries, and drawNewItems lays out that many tabs.
            if (newItemRegions[i]) {
                ++newItemCount;
            }
        }
        Refresher.saveData(true);
    }

    /**
     * Moves every level in state 2 that totalPoints now covers to state 1, then saves.
     */
    public static void updateUnlockStates() {
        for (int i = 0; i < levelCost.length; ++i) {
            if (levelCost[i] <= totalPoints && levelUnlockState[i] == 2) {
                levelUnlockState[i] = 1;
                // The loop goes up from 0, so lastUnlocked ends as the highest index changed in
                // this call; if none changed it keeps its earlier value.
                lastUnlocked = i;
            }
        }
        Refresher.saveData(true);
    }

}

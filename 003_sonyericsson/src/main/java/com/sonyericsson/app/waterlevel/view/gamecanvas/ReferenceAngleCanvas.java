/*
 * Edits one reference angle, or two when doubleAngle adds a surface row, as a sign flag plus two
 * digits. setState loads the stored angles, clamps them to ±25 and splits each into its digits,
 * and getState hands back the angles as they are then held. keyPressed changes the digits, signs
 * and selected field, then rebuilds the angles from the digits, and paint draws them with the
 * selected digit blinking. In degree mode the digits are the tens and units of the angle. In
 * radian mode they are the whole and tenths part of a radian value, which is turned back into
 * whole degrees. selectedField is shared by keyPressed, pressDigit and paint; it runs 0–1 on one
 * row and 0–3 on two rows.
 */
package com.sonyericsson.app.waterlevel.view.gamecanvas;

import com.sonyericsson.app.waterlevel.util.ImageCache;
import com.sonyericsson.app.waterlevel.util.MathUtils;
import com.sonyericsson.app.waterlevel.util.SpriteText;
import com.sonyericsson.app.waterlevel.util.TextResources;
import com.sonyericsson.app.waterlevel.view.factory.UiScreen;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The reference angle includes the number buttons.
 */
public class ReferenceAngleCanvas extends BaseCanvas {
    /**
     * Currently selected digit.
     */
    private int selectedField = 0;
    /**
     * Cached MIDP2 graphics object.
     */
    private Graphics offscreen;
    /**
     * Large digits.
     */
    private SpriteText bigDigits;
    /**
     * Unselected-style digits, shown while blinking.
     */
    private SpriteText smallDigits;

    /**
     * Select area field for the focused elements.
     */
    private Image selectAreaImage;
    /**
     * Frame for the unfocused field.
     */
    private Image unselectAreaImage;
    /**
     * Degree mark image icon.
     */
    private Image degreeIcon;
    /**
     * Radians mark image icon.
     */
    private Image radianIcon;
    /**
     * Vertical mark icon.
     */
    private Image verticalIcon;
    /**
     * Horizontal mark icon.
     */
    private Image horizontalIcon;
    /**
     * Up down arrow image.
     */
    private Image arrowsImage;
    /**
     * Degrees state holder.
     */
    private int degrees = 0;
    /**
     * The number after the . in the degrees.
     */
    private int degreeOnes = 0;
    /**
     * Indicate that the current preview is positive or negative.
     */
    private boolean negative = false;
    /**
     * Degrees state for the surface angle when in surface mode.
     */
    private int surfaceDegrees = 0;
    /**
     * Second digit of the surface angle.
     */
    private int surfaceDegreeOnes = 0;
    /**
     * Indicate that the surface is negative.
     */
    private boolean surfaceNegative = false;
    /**
     * Indicates that degrees are used instead of radians.
     */
    private boolean useDegrees;
    /**
     * Indicate that we have the surface state.
     */
    private boolean doubleAngle = false;
    /**
     * Current reference angle.
     */
    private int referenceAngle;
    /**
     * Current reference angle for the surface.
     */
    private int surfaceReferenceAngle;
    /**
     * Font used for the label text.
     */
    private Font labelFont;
    /**
     * Counter used for fast blinking.
     */
    private int blinkCounter = 0;

    /**
     * Default constructor.
     */
    public ReferenceAngleCanvas() {
        super();
        // The Graphics is taken once and kept, so redraw paints into the same surface that
        // flushGraphics then shows.
        offscreen = getGraphics();
        selectAreaImage = ImageCache.getImageFor(this, "/select_area.png");
        unselectAreaImage = ImageCache.getImageFor(this, "/unselect_area.png");
        degreeIcon =  ImageCache.getImageFor(this, "/icon_degree.png");
        radianIcon =  ImageCache.getImageFor(this, "/icon_radian.png");
        verticalIcon =  ImageCache.getImageFor(this, "/icon_vertical.png");
        horizontalIcon =  ImageCache.getImageFor(this, "/icon_horizontal.png");
        arrowsImage =  ImageCache.getImageFor(this, "/arrows.png");
        Image bigDigitsImage = ImageCache.getImageFor(this, "/alphabet_big.png");
        // Both digit sets are built with the same character string, so any text drawn with
        // bigDigits can also be drawn with smallDigits at the same spot.
        bigDigits = new SpriteText(bigDigitsImage, "0123456789.-+\ufffd#");
        Image smallDigitsImage = ImageCache.getImageFor(this, "/aphabet_unselect.png");
        smallDigits = new SpriteText(smallDigitsImage, "0123456789.-+\ufffd#");
        labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.app.waterlevel.view.factory.UiScreen#setState(java.util.Hashtable)
     */
    @Override
    public final void setState(final Hashtable state) {
        // All four keys must be present and hold the right type. A missing entry gives null, and
        // unboxing it throws a NullPointerException.
        useDegrees = ((Boolean) state.get("MEASUREMENT_TYPE")).booleanValue();
        doubleAngle = ((Boolean) state.get("DOUBLE_ANGLE")).booleanValue();
        referenceAngle = ((Integer) state.get("REFERENCE_ANGLE")).intValue();
        // The clamp matches the editor's ceiling: pressDigit allows at most 2 then 5 in degree
        // mode, so a loaded angle never shows digits the keys could not produce.
        if (referenceAngle > 25) {
            referenceAngle = 25;
        }
        if (referenceAngle < -25) {
            referenceAngle = -25;
        }
        surfaceReferenceAngle = ((Integer) state.get("REFERENCE_ANGLE_SURFACE")).intValue();
        if (surfaceReferenceAngle > 25) {
            surfaceReferenceAngle = 25;
        }
        if (surfaceReferenceAngle < -25) {
            surfaceReferenceAngle = -25;
        }
        String degreeText = null;
        String surfaceText = null;
        if (useDegrees) {
            // Integer division and remainder both truncate toward zero, so the sign is lost here
            // and kept in negative. For example, -17 gives degrees 1, degreeOnes 7 and negative
            // true.
            degrees = Math.abs(referenceAngle / 10);
            degreeOnes = Math.abs(referenceAngle % 10);
            negative = isNegative(referenceAngle);
            if (doubleAngle) {
                surfaceDegrees = Math.abs(surfaceReferenceAngle / 10);
                surfaceDegreeOnes = Math.abs(surfaceReferenceAngle % 10);
                surfaceNegative = isNegative(surfaceReferenceAngle);
            }
        } else {
            // Split the radian value into the digit before and after the dot.
            degreeText = Double.toString(Math.abs(MathUtils.round(Math.toRadians(referenceAngle), 1)));
            surfaceText = Double.toString(Math.abs(MathUtils.round(Math.toRadians(referenceAngle), 1)));
            // The digits are read from the text by position: character 0 is the whole part and
            // character 2, after the dot, is the tenths. Since the angle is clamped to ±25, the
            // radian value is below 1, so a rounded result such as 0.4 gives the text 0.4, which
            // yields degrees 0 and degreeOnes 4.
            int degree = Integer.parseInt(degreeText.substring(0, 1));
            int ones = Integer.parseInt(surfaceText.substring(2, 3));
            this.degrees = degree;
            degreeOnes = ones;
            // The sign comes from the degree angle because abs has already removed it from the
            // digit text.
            negative = isNegative(referenceAngle);
            if (doubleAngle) {
                degreeText = Double.toString(Math.abs(MathUtils.round(Math.toRadians(surfaceReferenceAngle), 1)));
                surfaceText = Double.toString(Math.abs(MathUtils.round(Math.toRadians(surfaceReferenceAngle), 1)));
                degree = Integer.parseInt(degreeText.substring(0, 1));
                ones = Integer.parseInt(surfaceText.substring(2, 3));
                surfaceDegrees = degree;
                surfaceDegreeOnes = ones;
                surfaceNegative = isNegative(surfaceReferenceAngle);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.app.waterlevel.view.factory.UiScreen#getState()
     */
    @Override
    public final Hashtable getState() {
        // Only the two angles are saved. The mode flags come from setState.
        Hashtable ret = new Hashtable();
        // Only the rebuilt angles go back. The unit and row-count flags stay whatever setState
        // last set.
        ret.put("REFERENCE_ANGLE", new Integer(referenceAngle));
        ret.put("REFERENCE_ANGLE_SURFACE", new Integer(surfaceReferenceAngle));
        return ret;
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
     */
    @Override
    public void paint(final Graphics g) {
        super.paint(g);
        //Always increment, the selected digit resets it when it blinks.
        blinkCounter++;
        if (doubleAngle) {
            // Draw the horizontal and vertical icons.
            g.drawImage(horizontalIcon, 144, 19, Graphics.LEFT | Graphics.TOP);
            g.drawImage(verticalIcon, 143, 144, Graphics.LEFT | Graphics.TOP);
            // The arrows and the focused frame follow the row being edited. Fields 0–1 are the top
            // reference row and 2–3 the bottom surface row.
            if (selectedField == 0 || selectedField == 1) {
                g.drawImage(arrowsImage, 38, 22, Graphics.LEFT | Graphics.TOP);
                g.drawImage(selectAreaImage, 8, 37, Graphics.LEFT | Graphics.TOP);
                g.drawImage(unselectAreaImage, 8, 163, Graphics.LEFT | Graphics.TOP);
            } else if (selectedField == 2 || selectedField == 3) {
                g.drawImage(arrowsImage, 38, 148, Graphics.LEFT | Graphics.TOP);
                g.drawImage(unselectAreaImage, 8, 37, Graphics.LEFT | Graphics.TOP);
                g.drawImage(selectAreaImage, 8, 163, Graphics.LEFT | Graphics.TOP);
            }
            // Draw degrees.
            if (!(selectedField == 0 && blinkCounter <= 2)) {
                if (selectedField == 0) {
                    blinkCounter = 0;
                }
                bigDigits.drawText(g, Integer.toString(degrees), 129, 62, 0);
            } else {
                smallDigits.drawText(g, Integer.toString(degrees), 129, 62, 0);
            }
            // Draw degree.
            if (!(selectedField == 1 && blinkCounter <= 2)) {
                if (selectedField == 1) {
                    blinkCounter = 0;
                }
                bigDigits.drawText(g, Integer.toString(degreeOnes), 161, 62, 0);
            } else {
                smallDigits.drawText(g, Integer.toString(degreeOnes), 161, 62, 0);
            }
            // Draw degrees.
            if (!(selectedField == 2 && blinkCounter <= 2)) {
                if (selectedField == 2) {
                    blinkCounter = 0;
                }
                bigDigits.drawText(g, Integer.toString(surfaceDegrees), 129, 187, 0);
            } else {
                smallDigits.drawText(g, Integer.toString(surfaceDegrees), 129, 187, 0);
            }
            // Draw degree.
            if (!(selectedField == 3 && blinkCounter <= 2)) {
                if (selectedField == 3) {
                    blinkCounter = 0;
                }
                bigDigits.drawText(g, Integer.toString(surfaceDegreeOnes), 161, 187, 0);
            } else {
                smallDigits.drawText(g, Integer.toString(surfaceDegreeOnes), 161, 187, 0);
            }
            // Draw state positive or negative.
            if (negative) {
                bigDigits.drawText(g, "-", 35, 62, 0);
            } else {
                bigDigits.drawText(g, "+", 35, 62, 0);
            }
            if (surfaceNegative) {
                bigDigits.drawText(g, "-", 35, 187, 0);
            } else {
                bigDigits.drawText(g, "+", 35, 187, 0);
            }
            // Each row gets its own unit icon. The dot between the two digits is drawn only in
            // radian mode, where the digits are a whole part and tenths; in degree mode they read
            // as one two-digit number.
            if (useDegrees) {
                g.drawImage(degreeIcon, 178, 19, Graphics.LEFT | Graphics.TOP);
                g.drawImage(degreeIcon, 178, 144, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawImage(radianIcon, 178, 19, Graphics.LEFT | Graphics.TOP);
                g.drawImage(radianIcon, 178, 144, Graphics.LEFT | Graphics.TOP);
                //Add a small dot between the values.
                bigDigits.drawText(g, ".", 145, 64, 0);
                bigDigits.drawText(g, ".", 145, 189, 0);
            }
        } else {
            // With a single angle, only one centred row is drawn, and the arrows and focus frame
            // stay fixed.
            g.drawImage(arrowsImage, 46, 142, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(selectAreaImage, 8, 97, Graphics.LEFT | Graphics.TOP);
            // Degree numbers.
            if (!(selectedField == 0 && blinkCounter <= 2)) {
                if (selectedField == 0) {
                    blinkCounter = 0;
                }
                bigDigits.drawText(g, Integer.toString(degrees), 129, 122, 0);
            } else {
                smallDigits.drawText(g, Integer.toString(degrees), 129, 122, 0);
            }
            // One after the . sign.
            if (!(selectedField == 1 && blinkCounter <= 2)) {
                if (selectedField == 1) {
                    blinkCounter = 0;
                }
                bigDigits.drawText(g, Integer.toString(degreeOnes), 161, 122, 0);
            } else {
                smallDigits.drawText(g, Integer.toString(degreeOnes), 161, 122, 0);
            }
            // Use the positive or negative symbol, for the sign.
            if (negative) {
                bigDigits.drawText(g, "-", 35, 120, 0);
            } else {
                bigDigits.drawText(g, "+", 35, 120, 0);
            }
            if (useDegrees) {
                g.drawImage(degreeIcon, 178, 78, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawImage(radianIcon, 178, 78, Graphics.LEFT | Graphics.TOP);
                //Add a small dot between the values.
                bigDigits.drawText(g, ".", 145, 125, 0);
            }
        }
        g.setColor(0x00000000); //Black
        g.setFont(labelFont);
        // The unit label sits 20 pixels above the command bar image, counted from the bottom of
        // the canvas.
        g.drawString(useDegrees ? TextResources.getText("REFERENCE_ANGLE_DEGREE") : TextResources.getText("REFERENCE_ANGLE_RADIANS"), 8, this.getHeight() - commandBarImage.getHeight() - 20, 0);
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Canvas#keyPressed(int)
     */
    @Override
    protected void keyPressed(final int code) {
        // The base class handles the key first, and all the editing below then runs as well for
        // the same code.
        super.keyPressed(code);
        //Clear key resets all digits.
        if (code == -8) {
            // The clear key zeroes the digits and angles and returns before the rebuild at the
            // end. The sign flags are left as they are, so a later key press rebuilds with the old
            // signs.
            selectedField = 0;
            degreeOnes = 0;
            surfaceDegreeOnes = 0;
            degrees = 0;
            surfaceDegrees = 0;
            referenceAngle = 0;
            if (doubleAngle) {
                surfaceReferenceAngle = 0;
            }
            return;
        }
        // Each digit key goes through pressDigit, which may refuse it or move the selected field
        // before the checks below run.
        if (code == Canvas.KEY_NUM0) {
            pressDigit(0);
        }
        if (code == Canvas.KEY_NUM1) {
            pressDigit(1);
        }
        if (code == Canvas.KEY_NUM2) {
            pressDigit(2);
        }
        if (code == Canvas.KEY_NUM3) {
            pressDigit(3);
        }
        if (code == Canvas.KEY_NUM4) {
            pressDigit(4);
        }
        if (code == Canvas.KEY_NUM5) {
            pressDigit(5);
        }
        if (code == Canvas.KEY_NUM6) {
            pressDigit(6);
        }
        if (code == Canvas.KEY_NUM7) {
            pressDigit(7);
        }
        if (code == Canvas.KEY_NUM8) {
            pressDigit(8);
        }
        if (code == Canvas.KEY_NUM9) {
            pressDigit(9);
        }
        // The number keys 2, 8, 6 and 4 are excluded, so they only type digits even where they map
        // to a direction. The else branches here and below run for every key that fails their
        // test. For a key that is neither UP nor DOWN, both run and their two flips of
        // surfaceNegative cancel. An UP or DOWN press with field 2 or 3 selected reaches only one
        // else branch, so surfaceNegative flips once.
        if (getGameAction(code) == Canvas.UP && code != Canvas.KEY_NUM2) {
            if (selectedField == 0 || selectedField == 1) {
                if (negative) {
                    negative = false;
                } else {
                    negative = true;
                }
            }
        } else {
            if (doubleAngle) {
                if (selectedField == 2 || selectedField == 3) {
                    if (surfaceNegative) {
                        surfaceNegative = false;
                    } else {
                        surfaceNegative = true;
                    }
                }
            }
        }
        if (getGameAction(code) == Canvas.DOWN && code != Canvas.KEY_NUM8) {
            if (selectedField == 0 || selectedField == 1) {
                if (negative) {
                    negative = false;
                } else {
                    negative = true;
                }
            }
        } else {
            if (doubleAngle) {
                if (selectedField == 2 || selectedField == 3) {
                    if (surfaceNegative) {
                        surfaceNegative = false;
                    } else {
                        surfaceNegative = true;
                    }
                }
            }
        }
        // Right and left wrap around the fields: 0→1→2→3→0 on two rows, or 0→1→0 on one.
        if (getGameAction(code) == Canvas.RIGHT && code != Canvas.KEY_NUM6) {
            if (doubleAngle) {
                if (selectedField == 3) {
                    selectedField = 0;
                } else {
                    selectedField++;
                }
            } else {
                if (selectedField == 1) {
                    selectedField = 0;
                } else {
                    selectedField++;
                }
            }
        }
        if (getGameAction(code) == Canvas.LEFT && code != Canvas.KEY_NUM4) {
            if (doubleAngle) {
                if (selectedField == 0) {
                    selectedField = 3;
                } else {
                    selectedField--;
                }
            } else {
                if (selectedField == 0) {
                    selectedField = 1;
                } else {
                    selectedField--;
                }
            }
        }
        // The select key sends confirm before the rebuild below runs for this press.
        if (code == -5) {
            super.commandListener.commandAction(UiScreen.confirmCommand, this);
        }
        // The angles are rebuilt from the digits on every key that gets this far. In degree mode,
        // negative with digits 1 and 7 gives -17. The surface angle changes only when there are
        // two rows.
        if (useDegrees) {
            if (negative) {
                referenceAngle = -(degrees * 10 + degreeOnes);
            } else {
                referenceAngle = degrees * 10 + degreeOnes;
            }
            if (doubleAngle && surfaceNegative) {
                surfaceReferenceAngle = -(surfaceDegrees * 10 + surfaceDegreeOnes);
            } else if (doubleAngle) {
                surfaceReferenceAngle = surfaceDegrees * 10 + surfaceDegreeOnes;
            }
        } else {
            // Radian digits become a value such as 0.4, and the cast to whole degrees truncates:
            // 0.4 rad is about 22.9°, so 22 is stored. The surface value is computed even on one
            // row, but it is assigned only when doubleAngle is set.
            double radians = degrees + degreeOnes / 10.0;
            int referenceDegrees = (int) Math.toDegrees(radians);
            radians = (double) surfaceDegrees + ((double) surfaceDegreeOnes / 10);
            int surfaceReferenceDegrees = (int) Math.toDegrees(radians);
            if (negative) {
                referenceAngle = -referenceDegrees;
            } else {
                referenceAngle = referenceDegrees;
            }
            if (doubleAngle && surfaceNegative) {
                surfaceReferenceAngle = -surfaceReferenceDegrees;
            } else if (doubleAngle) {
                surfaceReferenceAngle = surfaceReferenceDegrees;
            }
        }
    }

    /**
     * Redraw the screen with the cached image.
     */
    public final void redraw() {
        // Paints the whole screen into the cached Graphics, then pushes it to the display in one
        // flush.
        paint(offscreen);
        flushGraphics();
    }

    /**
     * Check if the state is positive or negative.
     *
     * @param angle State number
     * @return True if the state is negative.
     */
    private static boolean isNegative(final int angle) {
        // Zero counts as positive, so an angle of 0 is shown with a plus sign.
        if (angle < 0) {
            return true;
        }
        return false;
    }

    /**
     * Handle key selection.
     *
     * @param digit Digit pressed.
     */
    private void pressDigit(final int digit) {
        // The first digit of a row allows 0–2 in degree mode and only 0 in radian mode. Anything
        // larger plays the error sound and leaves the field selected.
        if (selectedField == 0 && (useDegrees && digit > 2 || !useDegrees && digit > 0)) {
            //Digit too large for the first field.
            super.commandListener.commandAction(UiScreen.playSoundCommand, this);
            return;
        }
        // Typing 2 when the second digit is already above 5 would give more than 25. For example,
        // with degreeOnes 7 the result is 20 instead, and focus moves to the second digit.
        if (selectedField == 0 && (useDegrees && digit == 2 && degreeOnes > 5)) {
            //When 2, reset the second digit to a safe value and jump to next field.
            degrees = digit;
            degreeOnes = 0;
            selectedField = selectedField + 1;
            return;
        }
        // In degree mode, once the first digit is 2 the second may be at most 5. In radian mode
        // any digit above 4 is refused whatever the field, so the largest radian value is 0.4.
        if ((selectedField == 1 && useDegrees && degrees == 2 && digit > 5) || (!useDegrees && digit > 4)) {
            super.commandListener.commandAction(UiScreen.playSoundCommand, this);
            return;
        }
        if (selectedField == 2 && (useDegrees && digit > 2 || !useDegrees && digit > 0)) {
            super.commandListener.commandAction(UiScreen.playSoundCommand, this);
            return;
        }
        // Same rule for the surface row. In radian mode a 2 is already refused just above, so this
        // branch only acts in degree mode.
        if (selectedField == 2 && (digit == 2 && surfaceDegreeOnes > 5)) {
            surfaceDegrees = digit;
            surfaceDegreeOnes = 0;
            selectedField = selectedField + 1;
            return;
        }
        if ((selectedField == 3 && useDegrees && surfaceDegrees == 2 && digit > 5) || (!useDegrees && digit > 4)) {
            super.commandListener.commandAction(UiScreen.playSoundCommand, this);
            return;
        }
        // An accepted digit is stored in the selected field and focus moves on: through all four
        // fields and back to 0 on two rows, or between fields 0 and 1 on one.
        if (doubleAngle) {
            if (selectedField == 0) {
                degrees = digit;
                selectedField = selectedField + 1;
            } else if (selectedField == 1) {
                degreeOnes = digit;
                selectedField = 2;
            } else if (selectedField == 2) {
                surfaceDegrees = digit;
                selectedField = selectedField + 1;
            } else if (selectedField == 3) {
                surfaceDegreeOnes = digit;
                selectedField = 0;
            }
        } else {
            if (selectedField == 0) {
                degrees = digit;
                selectedField = selectedField + 1;
            } else if (selectedField == 1) {
                degreeOnes = digit;
                selectedField = 0;
            }
        }
    }
}

/*
 * Holds the state of a face liveness check in one shared instance: it draws a random order of
 * action codes from 13 to 17, filters frames by a quality score, decides whether recorded face
 * positions have held still, and judges each requested action from a stream of per-frame readings.
 * Every action detector appends to the same sample window and asks isDecreased and isIncreased
 * whether the window moves one way within a tolerance. When neither holds, it trims the window up
 * to the point where a trend broke. It then requires a large enough change between the first and
 * last sample and a sample that reaches the action's threshold. The window, the break indices and
 * the stability count live in fields, so readings of one action stay in the window for the next
 * until clearParamList runs, and clearOrderHelper also resets the drawn actions and positions.
 */
package com.mirerio.antifake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class OrderHelper {

    public static final int xishu = 13;//活体属性选择(13-17)
    public static final boolean USE_QUICK_ORDER = false;//随机与快速
    /**
     * Created on the first getInstance call and shared by every caller, so every field below
     * carries over between checks until one of the clear methods resets it.
     */
    private static OrderHelper instance;
    //各个属性的阈值
    private float mouthOpenThreshold = 0.1f;
    private float headShakeThreshold = 0.2f;
    private float headYawThreshold = 0.2f;//yaw
    private float headNodThreshold = 0.2f;//pitch
    /**
     * Ranges serve twice: as the least change between the first and last sample, and, scaled by
     * livingController * 0.01, as the tolerance for a step against the trend; with the defaults,
     * 0.1 gives a mouth tolerance of 0.002.
     */
    private float mouthOpenRange = 0.1f;
    private float headShakeRange = 0.02f;
    private float headYawRange = 0.02f;
    private float headNodRange = 0.02f;
    //人脸质量检测阈值
    private float qualityDetectThreshold = 0.015f;
    private boolean stepMouthPass = false;//嘴巴
    private boolean stepEyePass = false;
    //标志是否为非活体
    private boolean isFakeBody = true;
    private boolean isJump = false;
    //当前值
    private float currentParam = 0;
    private float currentParamRe = 0;
    //变化步长
    private int livingController = 2;//如果步长越大，判断活体的敏感度就越低，步长越小，判断活体的敏感度就越高。
    //人脸稳定计数器，判断稳定次数
    private int stabCount = 0;
    /**
     * Index where the last rising or falling run broke, written by isIncreased and isDecreased and
     * read by the detectors to trim the window; clearList and both clear methods set them back to
     * 0.
     */
    private int upJump = 0;
    private int downJump = 0;
    /**
     * Drawn action codes; getRandomOrderList appends to this list and returns it itself, as does
     * getActionList.
     */
    private List<Integer> actionList = new ArrayList<>();
    /**
     * Single sample window shared by every action detector.
     */
    private List<Float> resultList = new ArrayList<>();
    //用于帧间人脸静止检测
    private List<HashMap<Float, Float>> detectResultList = new ArrayList<>();

    private OrderHelper() {
    }

    /**
     * Creates the instance on the first call without any locking.
     */
    public static OrderHelper getInstance() {
        if (instance == null) {
            instance = new OrderHelper();
        }
        return instance;
    }

    public float getQualityDetectThreshold() {
        return qualityDetectThreshold;
    }

    public void setQualityDetectThreshold(float threshold) {
        this.qualityDetectThreshold = threshold;
    }

    /**
     * Adds one frame's positions to the path read by isStabilized; only clearOrderHelper empties
     * this list.
     */
    public void addDetectResult(HashMap<Float, Float> result) {
        detectResultList.add(result);
    }

    /**
     * Draws count distinct codes from 13 to 17 and appends them to actionList, which keeps any
     * earlier draws until cleared. Returns null when count exceeds 5; a count of 0 returns the
     * list unchanged, and a negative count fails when the result array is created.
     */
    public List<Integer> getRandomOrderList(int count) {
        int min = 13;
        int max = 17;
        int len = max - min + 1;

        if (max >= min) {
        } else {
            return null;
        }

        if (count <= len) {
        } else {
            return null;
        }

        int[] source = new int[len];

        for (int i = min; i < max + 1; i++) {
            source[i - min] = i;
        }

        int[] result = new int[count];
        Random rd = new Random();
        // Example with count 2: source is 13..17; index 1 takes 14 and moves 17 into its slot, so
        // the second draw picks from 13, 17, 15, 16.
        for (int i = 0; i < result.length; i++) {
            // The remainder lies between -(len-1) and len-1, so abs gives an index in 0..len-1;
            // for len 5 a remainder of -3 picks index 3.
            int index = Math.abs(rd.nextInt() % len);
            result[i] = source[index];
            //用末尾值覆盖已取出的值并缩小范围，保证不重复
            source[index] = source[len - 1];
            len--;
        }
        for (int i : result) {
            actionList.add(i);
        }
        for (int i : actionList) {
            System.out.println("action list:" + i);
        }
        return actionList;
    }


    /**
     * 质量阈值过滤
     */
    public boolean isHighQuality(float quality) {
        // A score equal to the threshold passes: with the default, 0.015 is high quality and
        // 0.0149 is not.
        if (quality >= qualityDetectThreshold) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 人脸是否静止
     */
    public boolean isStabilized() {
        // Returns true only after an earlier call has counted at least two still steps; the call
        // that reaches the count still returns false, and the count then stays until
        // clearOrderHelper.
        if (stabCount >= 2) {
            return true;
        } else {
            // tempX and tempY start at 0, so the first entry is measured against the origin and
            // counts as still only if both coordinates lie within 10 of 0.
            float stabX = 0;
            float stabY = 0;
            float tempX = 0;
            float tempY = 0;
            // Nothing is counted until five detections exist. Each call rescans the whole list and
            // counts its still steps afresh.
            if (detectResultList.size() >= 5) {
                stabCount = 0;
                for (HashMap<Float, Float> res : detectResultList) {
                    Set keys = res.keySet();
                    Iterator it = keys.iterator();
                    while (it.hasNext()) {
                        float tempKey = (float) it.next();
                        float tempValue = res.get(tempKey);
                        stabX = tempKey - tempX;
                        stabY = tempValue - tempY;
                        System.out.println("stabX:" + stabX + "," + "stabY:" + stabY);
                        // A move of exactly 10 on either axis does not count as still.
                        if ((stabX < 10 && stabX > -10) && (stabY < 10 && stabY > -10)) {
                            stabCount++;
                        }
                        tempX = tempKey;
                        tempY = tempValue;
                    }
                }
            }
        }
        return false;
    }//end isStabilized

    /**
     * Walks the samples from a start of 0, counting each rise and each fall smaller than
     * livingController * maxRange * 0.01; a larger fall stores its index in upJump and stops the
     * walk. Equal samples neither count nor break. True needs at least level counted steps, no
     * break, and a last kept value other than 0, which rules out an empty or all-zero window.
     * Example with tolerance 0.002: 0.1, 0.3, 0.25 counts two rises, then the fall of 0.05 breaks
     * at index 2.
     */
    private boolean isIncreased(List<Float> array, float maxRange, int level) {
        if (array != null) {
            float cur = 0;
            boolean result = false;
            int cal = 0;
            float degree = (float) (livingController * maxRange * 0.01);
            float offset = 0;
            boolean isJump = false;
            for (int i = 0; i < array.size(); i++) {
                System.out.println("increased single:" + array.get(i));
                offset = array.get(i) - cur;
                if (array.get(i) > cur) {
                    cur = array.get(i);
                    cal++;
                } else if (array.get(i) < cur) {
                    if (Math.abs(offset) < degree) {
                        cur = array.get(i);
                        cal++;
                    } else {
                        upJump = i;
                        System.out.println("in code:" + i);
                        isJump = true;
                        break;
                    }
                }
            }
            if (cal >= level) {
                result = true;
            }
            if (isJump) {
                result = false;
            }
            if (0f == cur) {
                result = false;
            }
            return result;
        } else {
            return false;
        }
    }

    /**
     * Mirror of isIncreased: it starts at 10, counts each fall and each rise under the tolerance,
     * and stores the index of a larger rise in downJump. A window that leaves the value at 10,
     * such as an empty one, gives false, and a first sample above 10 by at least the tolerance
     * breaks at index 0.
     */
    private boolean isDecreased(List<Float> array, float maxRange, int level) {
        if (array != null) {
            float cur = 10;
            boolean result = false;
            int cal = 0;
            float degree = (float) (livingController * maxRange * 0.01);
            float offset = 0;
            boolean isJump = false;
            for (int i = 0; i < array.size(); i++) {
                System.out.println("decreased single:" + array.get(i));
                offset = array.get(i) - cur;
                if (array.get(i) < cur) {
                    cur = array.get(i);
                    cal++;
                } else if (array.get(i) > cur) {
                    if (Math.abs(offset) < degree) {
                        cur = array.get(i);
                        cal++;
                    } else {
                        System.out.println("de code:" + i);
                        downJump = i;
                        isJump = true;
                        break;
                    }
                }
            }
            if (cal >= level) {
                result = true;
            }
            if (isJump) {
                result = false;
            }
            if (10f == cur) {
                result = false;
            }
            return result;
        } else {
            return false;
        }
    }

    /**
     * Passes when the window is steadily falling or rising, its first and last samples differ by
     * at least mouthOpenRange, and one of them reaches mouthOpenThreshold. Example with the
     * defaults: 0.05 then 0.3 counts two rises, differs by 0.25 and reaches 0.3, so it returns
     * true.
     */
    public boolean isMouthOpen(float opened) {
        resultList.add(opened);
        if (resultList.size() >= livingController) {
            //嘴巴活体
            boolean isIncreased = false;
            boolean isVibrated = false;
            boolean isCleared = false;
            // min and max hold the first and last samples, read before any trimming below.
            float min = resultList.get(0);
            float max = resultList.get(resultList.size() - 1);
            boolean re = isDecreased(resultList, mouthOpenRange, livingController);
            boolean temp = isIncreased(resultList, mouthOpenRange, livingController);
            if (!re && !temp) {
            } else {
                isCleared = true;
            }
            if (!re && !temp) {
                // When neither trend holds, the samples before the later break index are dropped,
                // so the window restarts at the sample that broke a trend, and the call returns
                // false. Example: 0.3, 0.1, 0.4 breaks isIncreased at 1 and isDecreased at 2, so
                // two samples go and 0.4 remains. With no break since the last reset, both indices
                // are 0 and nothing is removed.
                int larger = upJump >= downJump ? upJump : downJump;
                clearList(resultList, larger);
                isCleared = false;
            }
            float offset = Math.abs(Math.abs(max) - Math.abs(min));
            if (offset >= mouthOpenRange) {
                isIncreased = true;
            }
            // Fails only when both end samples stay below the threshold in absolute value.
            if (Math.abs(max) < mouthOpenThreshold && Math.abs(min) < mouthOpenThreshold) {
                isVibrated = false;
            } else {
                isVibrated = true;
            }
            return isCleared && isIncreased && isVibrated;
        }
        return false;
    }

    /**
     * Same steps as isMouthOpen with the shake range and threshold, but with a window and step
     * count of livingController - 2.
     */
    public boolean isHeadShake(float shake) {
        resultList.add(shake);
        if (resultList.size() >= livingController - 2) {
            boolean isIncreased = false;
            boolean isVibrated = false;
            boolean isCleared = false;
            float min = resultList.get(0);
            float max = resultList.get(resultList.size() - 1);
            boolean re = isDecreased(resultList, headShakeRange, livingController - 2);
            boolean temp = isIncreased(resultList, headShakeRange, livingController - 2);
            if (!re && !temp) {
            } else {
                isCleared = true;
            }
            if (!re && !temp) {
                int larger = upJump >= downJump ? upJump : downJump;
                clearList(resultList, larger);
                isCleared = false;
            }
            float offset = Math.abs(Math.abs(max) - Math.abs(min));
            if (offset >= headShakeRange) {
                isIncreased = true;
            }
            if (Math.abs(max) >= headShakeThreshold || Math.abs(min) >= headShakeThreshold) {
                isVibrated = true;
            }
            return isCleared && isIncreased && isVibrated;
        }
        return false;
    }

    /**
     * Same as isHeadShake but with the yaw range and threshold.
     */
    public boolean isHeadYaw(float yaw) {
        resultList.add(yaw);
        if (resultList.size() >= livingController - 2) {
            boolean isIncreased = false;
            boolean isVibrated = false;
            boolean isCleared = false;
            float min = resultList.get(0);
            float max = resultList.get(resultList.size() - 1);
            boolean re = isDecreased(resultList, headYawRange, livingController - 2);
            boolean temp = isIncreased(resultList, headYawRange, livingController - 2);
            if (!re && !temp) {
            } else {
                isCleared = true;
            }
            if (!re && !temp) {
                int larger = upJump >= downJump ? upJump : downJump;
                clearList(resultList, larger);
                isCleared = false;
            }
            float offset = Math.abs(Math.abs(max) - Math.abs(min));
            if (offset >= headYawRange) {
                isIncreased = true;
            }
            if (Math.abs(max) >= headYawThreshold || Math.abs(min) >= headYawThreshold) {
                isVibrated = true;
            }
            return isCleared && isIncreased && isVibrated;
        }
        return false;
    }

    /**
     * Only positive samples enter the window, so negative readings leave it unchanged, and an
     * empty window is not judged.
     */
    public boolean isHeadLeft(float left) {
        if (left > 0)
            resultList.add(left);
        if (!resultList.isEmpty() && resultList.size() >= livingController - 2) {
            boolean isIncreased = false;
            boolean isVibrated = false;
            boolean isCleared = false;
            float min = resultList.get(0);
            float max = resultList.get(resultList.size() - 1);
            boolean re = isDecreased(resultList, headShakeRange, livingController - 2);
            boolean temp = isIncreased(resultList, headShakeRange, livingController - 2);
            if (!re && !temp) {
            } else {
                isCleared = true;
            }
            if (!re && !temp) {
                int larger = upJump >= downJump ? upJump : downJump;
                clearList(resultList, larger);
                isCleared = false;
            }
            float offset = Math.abs(Math.abs(max) - Math.abs(min));
            if (offset >= headShakeRange) {
                isIncreased = true;
            }
            if (Math.abs(max) >= headShakeThreshold || Math.abs(min) >= headShakeThreshold) {
                isVibrated = true;
            }
            return isCleared && isIncreased && isVibrated;
        }
        return false;
    }

    /**
     * Keeps only negative samples and uses the shake range and threshold. The threshold test
     * compares absolute values, so -0.25 reaches 0.2, and samples growing more negative count as a
     * falling run in isDecreased.
     */
    public boolean isHeadRight(float right) {
        if (right < 0)
            resultList.add(right);
        if (!resultList.isEmpty() && resultList.size() >= livingController - 2) {
            boolean isIncreased = false;
            boolean isVibrated = false;
            boolean isCleared = false;
            float min = resultList.get(0);
            float max = resultList.get(resultList.size() - 1);
            boolean re = isDecreased(resultList, headShakeRange, livingController - 2);
            boolean temp = isIncreased(resultList, headShakeRange, livingController - 2);
            if (!re && !temp) {
            } else {
                isCleared = true;
            }
            if (!re && !temp) {
                int larger = upJump >= downJump ? upJump : downJump;
                clearList(resultList, larger);
                isCleared = false;
            }
            float offset = Math.abs(Math.abs(max) - Math.abs(min));
            if (offset >= headShakeRange) {
                isIncreased = true;
            }
            if (Math.abs(max) >= headShakeThreshold || Math.abs(min) >= headShakeThreshold) {
                isVibrated = true;
            }
            return isCleared && isIncreased && isVibrated;
        }
        return false;
    }

    /**
     * Takes every sample, of either sign, and judges it with the nod range and threshold.
     */
    public boolean isHeadUpDownNod(float nod) {
        resultList.add(nod);
        if (resultList.size() >= livingController - 2) {
            boolean isIncreased = false;
            boolean isVibrated = false;
            boolean isCleared = false;
            float min = resultList.get(0);
            float max = resultList.get(resultList.size() - 1);
            boolean re = isDecreased(resultList, headNodRange, livingController - 2);
            boolean temp = isIncreased(resultList, headNodRange, livingController - 2);
            if (!re && !temp) {
            } else {
                isCleared = true;
            }
            if (!re && !temp) {
                int larger = upJump >= downJump ? upJump : downJump;
                clearList(resultList, larger);
                isCleared = false;
            }
            float offset = Math.abs(Math.abs(max) - Math.abs(min));
            if (offset >= headNodRange) {
                isIncreased = true;
            }
            if (Math.abs(max) >= headNodThreshold || Math.abs(min) >= headNodThreshold) {
                isVibrated = true;
            }
            return isCleared && isIncreased && isVibrated;
        }
        return false;
    }

    /**
     * Like isHeadLeft but with the nod range and threshold: only positive samples enter the
     * window.
     */
    public boolean isHeadNod(float nod) {
        if (nod > 0)
            resultList.add(nod);
        if (!resultList.isEmpty() && resultList.size() >= livingController - 2) {
            boolean isIncreased = false;
            boolean isVibrated = false;
            boolean isCleared = false;
            float min = resultList.get(0);
            float max = resultList.get(resultList.size() - 1);
            boolean re = isDecreased(resultList, headNodRange, livingController - 2);
            boolean temp = isIncreased(resultList, headNodRange, livingController - 2);
            if (!re && !temp) {
            } else {
                isCleared = true;
            }
            if (!re && !temp) {
                int larger = upJump >= downJump ? upJump : downJump;
                clearList(resultList, larger);
                isCleared = false;
            }
            float offset = Math.abs(Math.abs(max) - Math.abs(min));
            if (offset >= headNodRange) {
                isIncreased = true;
            }
            if (Math.abs(max) >= headNodThreshold || Math.abs(min) >= headNodThreshold) {
                isVibrated = true;
            }
            return isCleared && isIncreased && isVibrated;
        }
        return false;
    }


    /**
     * Like isHeadRight but with the nod range and threshold: only negative samples enter the
     * window.
     */
    public boolean isHeadFront(float front) {
        if (front < 0)
            resultList.add(front);
        if (!resultList.isEmpty() && resultList.size() >= livingController - 2) {
            boolean isIncreased = false;
            boolean isVibrated = false;
            boolean isCleared = false;
            float min = resultList.get(0);
            float max = resultList.get(resultList.size() - 1);
            boolean re = isDecreased(resultList, headNodRange, livingController - 2);
            boolean temp = isIncreased(resultList, headNodRange, livingController - 2);
            if (!re && !temp) {
            } else {
                isCleared = true;
            }
            if (!re && !temp) {
                int larger = upJump >= downJump ? upJump : downJump;
                clearList(resultList, larger);
                isCleared = false;
            }
            float offset = Math.abs(Math.abs(max) - Math.abs(min));
            if (offset >= headNodRange) {
                isIncreased = true;
            }
            if (Math.abs(max) >= headNodThreshold || Math.abs(min) >= headNodThreshold) {
                isVibrated = true;
            }
            return isCleared && isIncreased && isVibrated;
        }
        return false;
    }

    /**
     * Removes num samples from the front. num is a break index recorded on this same window, which
     * has only grown since, so it stays below the size. Both indices are reset so an old break is
     * not used again.
     */
    private void clearList(List<Float> array, int num) {
        System.out.println("now size is:" + array.size());
        for (int i = 0; i < num; i++) {
            array.remove(0);
        }
        resultList = array;
        upJump = 0;
        downJump = 0;
    }

    /**
     * 全部清除
     */
    public void clearOrderHelper() {
        // Resets every per-session field, but keeps the thresholds, ranges, livingController and
        // quality threshold.
        actionList.clear();
        detectResultList.clear();
        stepMouthPass = false;
        stepEyePass = false;
        isFakeBody = true;
        stabCount = 0;
        currentParam = 0;
        currentParamRe = 0;
        isJump = false;
        resultList.clear();
        upJump = 0;
        downJump = 0;
    }

    /**
     * Empties only the sample window and break indices between actions; drawn actions, positions,
     * stability count and fake-body flag stay.
     */
    public void clearParamList() {
        currentParam = 0;
        currentParamRe = 0;
        isJump = false;
        upJump = 0;
        downJump = 0;
        resultList.clear();
    }

    public boolean isFakeBody() {
        return isFakeBody;
    }

    public void setFakeBody(boolean isFakeBody) {
        this.isFakeBody = isFakeBody;
    }

    /**
     * 增减变化步长
     */
    public void setLivingController(int value) {
        // Changes the mouth window size, the head window size (value - 2) and the break tolerance
        // together; with 4, the mouth needs four samples, the head detectors two, and the mouth
        // tolerance becomes 4 * 0.1 * 0.01 = 0.004.
        this.livingController = value;
    }

    /**
     * 设置各属性的阈值
     */
    public void setThreshold(float mouth, float headShake, float headYaw, float headNod) {
        // Thresholds are compared with absolute sample values, so one value covers both signs.
        this.mouthOpenThreshold = mouth;
        this.headShakeThreshold = headShake;
        this.headYawThreshold = headYaw;
        this.headNodThreshold = headNod;
    }

    /**
     * 设置各属性的最小变化幅度
     */
    public void setRange(float mouth, float headShake, float headYaw, float headNod) {
        // Each range is shared: headShake also serves isHeadLeft and isHeadRight, and headNod
        // serves isHeadUpDownNod, isHeadNod and isHeadFront.
        this.mouthOpenRange = mouth;
        this.headShakeRange = headShake;
        this.headYawRange = headYaw;
        this.headNodRange = headNod;
    }

    /**
     * Returns the live list, so changes made by the caller show up here.
     */
    public List<Integer> getActionList() {
        return actionList;
    }

    /**
     * Replaces the list that getRandomOrderList appends to and clearOrderHelper empties.
     */
    public void setActionList(List<Integer> actionList) {
        this.actionList = actionList;
    }

}//end class

/*
 * Draws a panel from two sprites and keeps a Projectile placed, and optionally rotated, as if held
 * by it. setup picks layout and mirroring, then setAngle and setPosition both re-place the back
 * sprite and owner through setPhase. The layout values are static, so the last setup call governs
 * every instance. setup must run first because setPhase uses owner.
 */
package worms;

import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import mascot.Camera;
import mascot.CharSprite;

/**
 * 由两个精灵组成、可旋转的面板类。
 * <p>负责绘制两个精灵，并让所属对象跟随面板移动和旋转。</p>
 */
public final class WormPanel {
    /** 固定在基准位置的精灵 */
    private CharSprite frontSprite;
    /** 随偏移量移动的精灵 */
    private CharSprite backSprite;
    /** 跟随面板移动的对象 */
    private Projectile owner;

    /** 面板基准 X 坐标 */
    public int posX;
    /** 面板基准 Y 坐标 */
    public int posY;
    /** 面板当前旋转角度 */
    public int angle;
    /** 所属对象相对旋转中心的 X 偏移 */
    public int offsetX;
    /** 所属对象相对旋转中心的 Y 偏移 */
    public int offsetY;
    /** 为 1 时水平镜像 */
    public int side;
    /** 第二个精灵沿旋转方向的偏移量 */
    public int phase;
    /** 水平偏移（镜像时取反） */
    public static int dirOffset;
    /** 旋转半径（镜像时取反） */
    public static int radius;
    /** 所属对象相对旋转中心的垂直距离 */
    public static int armLength;
    /** 垂直偏移 */
    public static int baseY;
    /** 偏移量的附加值 */
    public static int heightOffset;
    /** 所属对象是否跟随面板旋转 */
    public static boolean useRotation;

    /**
     * 创建 WormPanel 实例。
     * @param camera 精灵使用的 Camera 对象
     * @param texture 引用的纹理对象
     */
    public WormPanel(Camera camera, Texture texture) {
        // Both sprites start identical; setup replaces their quads and texture regions.
        frontSprite = new CharSprite(camera, texture, 200, 80, 0, 0, 0, 0, 128, 48, 128, false, 79, 40, false);
        backSprite = new CharSprite(camera, texture, 200, 80, 0, 0, 0, 0, 128, 48, 128, false, 79, 40, false);
    }

    /**
     * 根据参数设置面板布局。
     * @param side 为 1 时水平镜像
     * @param isLong 是否使用大尺寸布局
     * @param projectile 跟随面板的对象
     */
    public final void setup(int side, boolean isLong, Projectile projectile) {
        owner = projectile;
        this.side = side;
        // 判断所属对象是否跟随面板旋转
        useRotation = Projectile.getParam(projectile.type, 5) == 0;
        armLength = 28;
        if (projectile.kind == 2) {
            // For kind 2 the arm shrinks by half the width, e.g. width 20 gives 18.
            armLength -= (projectile.width >> 1);
        }
        if (isLong) {
            baseY = 160;
            radius = 120;
            heightOffset = 30;
        } else {
            baseY = 110;
            radius = 50;
            heightOffset = 0;
        }
        dirOffset = 16;
        if (side == 1) {
            dirOffset = -dirOffset;
            radius = -radius;
            // Mirroring moves the anchor from 79 to 121, its reflection in the 200-wide quad.
            frontSprite.setQuad(200, 80, 121, 40);
            backSprite.setQuad(200, 80, 121, 40);
        } else {
            frontSprite.setQuad(200, 80, 79, 40);
            backSprite.setQuad(200, 80, 79, 40);
        }
        if (isLong) {
            frontSprite.setUv(Game.textures[8], 128, 64, 249, 111, side == 1);
            backSprite.setUv(Game.textures[8], 0, 0, 120, 47, side == 1);
        } else {
            frontSprite.setUv(Game.textures[8], 0, 64, 127, 111, side == 1);
            backSprite.setUv(Game.textures[8], 96, 0, 223, 47, side == 1);
        }
        // Places the back sprite and owner from the new values and the current position and angle.
        setPhase(0);
    }

    /**
     * 设置面板旋转角度。
     * @param rotation 新角度（定点数格式）
     */
    public final void setAngle(int rotation) {
        angle = rotation;
        frontSprite.setAngle(rotation);
        backSprite.setAngle(rotation);
        // Shifting right 12 undoes the fixed-point scale of Util3D sine and cosine. At angle 0,
        // short unmirrored layout and arm 28, offsetX is 50 and offsetY 28.
        int cosR = (radius * Util3D.cos(rotation)) >> 12;
        int sinR = (radius * Util3D.sin(rotation)) >> 12;
        int cosA = (armLength * Util3D.cos(rotation)) >> 12;
        int sinA = (-(armLength * Util3D.sin(rotation))) >> 12;
        offsetX = cosR + sinA;
        offsetY = sinR + cosA;
        // Rotation changes the arm offset and the phase direction, so the back sprite and owner
        // are re-placed.
        setPhase(phase);
        if (useRotation) {
            owner.setAngle(rotation);
        }
    }

    /**
     * 设置面板在屏幕上的位置。
     * @param x 新的 X 坐标
     * @param y 新的 Y 坐标
     */
    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
        // Only the front sprite is placed here; setPhase moves the others.
        frontSprite.setOffset(x + dirOffset, y + baseY, -80);
        setPhase(phase);
    }

    /**
     * 设置第二个精灵的偏移量并更新位置。
     * @param offset 新的偏移量
     */
    public final void setPhase(int offset) {
        phase = offset;
        // The shift along the rotated axis is the phase plus the layout's extra, flipped when
        // mirrored; the local offsetX and offsetY shadow the fields, read through this.
        int sign = offset + heightOffset;
        if (side == 1) {
            sign = -sign;
        }
        int offsetX = -((sign * Util3D.sin(angle + 990)) >> 12);
        int offsetY = (sign * Util3D.cos(angle + 990)) >> 12;
        backSprite.setOffset(posX + dirOffset + offsetX, posY + baseY + offsetY, -100);
        // The owner adds the panel's rotated arm offset to the back sprite's shift; the three
        // parts get distinct depths -80, -100 and -140.
        owner.setOffset(dirOffset + posX + this.offsetX + offsetX, baseY + posY + this.offsetY + offsetY, -140);
    }

    /**
     * 绘制面板。
     * @param graphics 用于渲染的 Graphics3D 对象
     */
    public final void render(Graphics3D graphics) {
        frontSprite.render(graphics);
        backSprite.render(graphics);
    }
}

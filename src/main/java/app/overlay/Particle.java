package app.overlay;

/** One live particle of a ParticleView effect. */
public final class Particle {
    public int type, color;
    /**
     * Public and mutable so the effect can update each particle in place.
     */
    public float x, y, vx, vy, gravity, size, growth, rotation, spin, life, age, delay;
    public float orbitAngle, orbitRadius, orbitSpeed, orbitGrowth;
    public float[] points;
    public String text;
}

package app.overlay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/** Ao fim da animação, fixa a velocidade do giro em 14 e executa a ação final. */
public final class EndListener extends AnimatorListenerAdapter {
    public final LoadingView owner; public final LaunchTask endAction;
    public EndListener(LoadingView owner, LaunchTask endAction) { this.owner = owner; this.endAction = endAction; }
    /**
     * Speed is set before endAction runs, so the action sees the final value.
     */
    @Override public final void onAnimationEnd(Animator a) { owner.spinSpeed = 14f; endAction.run(); }
}

/*
 * Callers cast a skill object to this interface to ask one yes-or-no question.
 */
package com.garvelia.tensura_framework_control.framework;

/** Added to TensuraSkill by SkillEnergyPaymentMixin: whether a replacement energy payer is installed. */
public interface FrameworkControlEnergyBridge {
    boolean frameworkControl$hasReplacementEnergyBridge();
}

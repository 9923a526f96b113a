/*
 * Runs one hearing turn against a stored session. It records the requested locale in the session
 * attributes and passes the session's messages to the hearing service. It then appends every entry
 * the turn produced back onto the session. Finally it maps the turn result to a response: flow XML
 * when generation succeeded, otherwise a choice form or a plain message, each carrying the
 * generation-failed flag.
 */
package com.fenratra.ai.hearing;

import com.fenratra.ai.error.AiErrorCode;
import com.fenratra.ai.error.AiException;
import com.fenratra.ai.feature.AbstractAiOrchestrator;
import com.fenratra.ai.hearing.dto.FormRequest;
import com.fenratra.ai.hearing.dto.HearingRequest;
import com.fenratra.ai.hearing.dto.HearingResponse;
import com.fenratra.ai.hearing.flow.FlowGenerationService;
import com.fenratra.ai.hearing.flow.GenerateFlowTool;
import com.fenratra.ai.session.SessionStore;
import com.infoteria.fenratra.security.aac.User;
import com.infoteria.fenratra.util.StringUtil;

public class HearingOrchestrator extends AbstractAiOrchestrator<HearingRequest, HearingResponse> {

    private final HearingService _hearing;

    /**
     * The session store goes to the base class, which supplies the session passed into runTurn.
     */
    public HearingOrchestrator(HearingService hearing, SessionStore store) {
        super(store);
        this._hearing = hearing;
    }

    /**
     * Lets the base orchestrator build this feature's error response from an error code and reset
     * time.
     */
    @Override
    protected HearingResponse errorResponse(AiErrorCode code, String resetAt) {
        return HearingResponse.error(code, resetAt);
    }

    @Override
    protected HearingResponse runTurn(HearingRequest request, SessionStore.Session session, User user)
            throws AiException {
        // The locale is overwritten only when the request carries a non-empty one, so an earlier
        // turn's locale otherwise stays in effect for generation.
        if (!StringUtil.isEmpty(request.locale())) {
            session.getAttributes().set(GenerateFlowTool.LOCALE_ATTR, request.locale());
        }
        HearingService.HearingTurnResult turn = this._hearing.converse(
                session.getMessages(), user, session.getId(), session.getAttributes());
        // どの経路で終わっても (生成成功 / 生成失敗 / 通常応答) ターンのエントリ列を丸ごと追記する。
        session.getMessages().addAll(turn.historyEntries());

        FlowGenerationService.GenerationResult generation = turn.generationResult();
        // A generation result takes priority over any message or form in the same turn.
        if (generation != null) {
            return HearingResponse.flowGenerated(session.getId(), generation.flowXml());
        }
        return toHearingResponse(session.getId(), turn);
    }

    private static HearingResponse toHearingResponse(String sessionId, HearingService.HearingTurnResult turn) {
        // A form counts only when it is a choice with at least one option; any other form is
        // dropped and a plain message is returned instead.
        if (turn.form() != null && turn.form().isChoice()) {
            return HearingResponse.form(
                    sessionId,
                    turn.message(),
                    FormRequest.choice(turn.form().choiceOptions(), turn.form().multi()),
                    turn.flowGenerationFailed());
        }
        return HearingResponse.message(sessionId, turn.message(), turn.flowGenerationFailed());
    }
}

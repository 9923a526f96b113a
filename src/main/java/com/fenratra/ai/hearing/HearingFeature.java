/*
 * Assembles the hearing layer from runtime configuration. Separate model, token and temperature
 * settings are read for the hearing conversation and for flow generation. The catalog and metadata
 * tools are created once and passed to a flow generation service and a hearing service. The
 * hearing service also receives the generation service. The result is an orchestrator that pairs
 * the hearing service with a fresh session store.
 */
package com.fenratra.ai.hearing;

import com.fenratra.ai.config.AiConfigProperties;
import com.fenratra.ai.feature.AiFeature;
import com.fenratra.ai.feature.AiRuntime;
import com.fenratra.ai.hearing.catalog.Catalog;
import com.fenratra.ai.hearing.flow.FlowGenerationService;
import com.fenratra.ai.hearing.metadata.ConnectionMetadataTool;
import com.fenratra.ai.hearing.metadata.CsvMetadataTool;
import com.fenratra.ai.hearing.metadata.ExcelMetadataTool;
import com.fenratra.ai.hearing.metadata.FileListTool;
import com.fenratra.ai.hearing.metadata.GoogleSheetsMetadataTool;
import com.fenratra.ai.hearing.metadata.KintoneMetadataTool;
import com.fenratra.ai.hearing.metadata.PlatioMetadataTool;
import com.fenratra.ai.hearing.metadata.RdbMetadataTool;
import com.fenratra.ai.session.SessionStore;

/** ヒアリング層 (フロー生成サービス + 会話サービス + オーケストレータ) の組み立て単位。 */
public final class HearingFeature implements AiFeature<HearingOrchestrator> {

    /**
     * Shared singleton; the private constructor keeps all construction going through this
     * instance.
     */
    public static final HearingFeature INSTANCE = new HearingFeature();

    private HearingFeature() {
    }

    @Override
    public HearingOrchestrator build(AiRuntime runtime) {
        AiConfigProperties config = runtime.config();
        // Model name and max tokens use required getters, while both temperatures fall back to
        // null when their keys are absent.
        String hearingModel = config.getRequired("ai.hearing.model");
        int hearingMaxTokens = config.getRequiredInt("ai.hearing.max.tokens");
        Double hearingTemperature = config.getDouble("ai.hearing.temperature", null);
        Double generationTemperature = config.getDouble("ai.generation.temperature", null);
        String generationModel = config.getRequired("ai.generation.model");
        int generationMaxTokens = config.getRequiredInt("ai.generation.max.tokens");

        // ツール群: カタログと各メタデータ取得ツール。
        Catalog catalog = new Catalog();
        // Each tool instance here is used only by the hearing service registry; the catalog is
        // shared with generation as well.
        RdbMetadataTool rdbMetadataTool = new RdbMetadataTool();
        ConnectionMetadataTool connectionMetadataTool = new ConnectionMetadataTool();
        FileListTool fileListTool = new FileListTool();
        CsvMetadataTool csvMetadataTool = new CsvMetadataTool();
        ExcelMetadataTool excelMetadataTool = new ExcelMetadataTool();
        PlatioMetadataTool platioMetadataTool = new PlatioMetadataTool();
        KintoneMetadataTool kintoneMetadataTool = new KintoneMetadataTool();
        GoogleSheetsMetadataTool googleSheetsMetadataTool = new GoogleSheetsMetadataTool();

        // Defaults to 2 repair attempts when the key is not configured.
        int maxRepairAttempts = config.getInt("ai.generation.max.repair.attempts", 2);

        // Generation and hearing share the runtime's client and tool iteration limit, but each
        // gets its own model, token limit and temperature.
        FlowGenerationService generation = new FlowGenerationService(
                runtime.client(), catalog, runtime.maxToolIterations(), generationMaxTokens, generationTemperature, generationModel, maxRepairAttempts);

        HearingService hearing = new HearingService(
                runtime.client(), catalog, rdbMetadataTool, connectionMetadataTool, fileListTool, csvMetadataTool, excelMetadataTool,
                platioMetadataTool, kintoneMetadataTool, googleSheetsMetadataTool, generation, runtime.maxToolIterations(), hearingMaxTokens, hearingTemperature, hearingModel);

        // Each build call creates a new store, so orchestrators from separate builds never share
        // sessions.
        SessionStore sessionStore = new SessionStore();
        return new HearingOrchestrator(hearing, sessionStore);
    }
}

/*
 * Ranks FAQ entries against a query by plain substring tests of query units on question, title and
 * answer text that the constructor normalizes once into arrays parallel to the entry list. search
 * splits the query with toUnits, gives each matching field its weight, and scales the field sum by
 * a document-frequency weight per unit. topEntries then sorts the hits, caps their count and drops
 * low scorers. Fields are not written after construction, so one instance can serve repeated
 * searches.
 */
package com.fenratra.ai.qa.faq;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 公式 FAQ index を対象にした軽量キーワード検索。
 *
 * <h3>スコアリング</h3>
 * 文書頻度付きの語重み付き和。question を主軸にしつつ、title (業務領域) / answer (回答本文) も
 * 寄与させる:
 * <ul>
 *   <li>score += field重み × log(1 + totalDocs / docFreq)</li>
 *   <li>topEntries での足切りは最大スコア比</li>
 * </ul>
 *
 * <p>全エントリ文字列を事前正規化 (NFKC + 小文字化) しておき、検索時の
 * 比較は正規化済み文字列に対する {@code contains} のみにする。
 */
public final class FaqSearch {

    /** トークン化に使うパターン群。 */
    private static final Pattern SPACE_PATTERN = Pattern.compile( "[\\s　]+" );
    /**
     * Applied only after normalize has lowercased the token, so "Excel" arrives here as "excel"
     * and matches. Dotted names such as "v1.2" also stay whole instead of being split into
     * bigrams.
     */
    private static final Pattern ASCII_TOKEN_PATTERN = Pattern.compile( "[0-9a-z._\\-]+" );
    private static final int BIGRAM_SIZE = 2;

    /** 問いの言い換えを拾う主軸。 */
    private static final int QUESTION_WEIGHT = 6;
    /** 業務領域 ({@code title}) の一致。 */
    private static final int TITLE_WEIGHT = 1;
    /** 回答本文の一致。 */
    private static final int ANSWER_WEIGHT = 1;
    /** 上位候補から maxResults までを残す際の、最上位スコアに対する下限比。 */
    private static final double SCORE_CUTOFF_RATIO = 0.25;

    /**
     * Slot i of each array belongs to _entries.get(i); topEntries maps scores back to entries
     * through this shared index.
     */
    private final List<FaqEntry> _entries;
    private final String[] _questions;
    private final String[] _titles;
    private final String[] _answers;

    /**
     * @param entries 公式 FAQ の全エントリ
     */
    public FaqSearch(List<FaqEntry> entries) {
        _entries = List.copyOf(entries);
        int n = _entries.size();
        _questions = new String[n];
        _titles = new String[n];
        _answers = new String[n];
        for (int i = 0; i < n; i++) {
            FaqEntry e = _entries.get( i );
            // A null question, title or answer becomes "", which contains no non-empty unit, so a
            // missing field just never scores.
            _questions[i] = normalize( e.question() );
            _titles[i] = normalize( e.title() );
            _answers[i] = normalize( e.answer() );
        }
    }

    /**
     * 検索対象の FAQ 件数。
     */
    public int size() {
        return _entries.size();
    }

    /**
     * 質問文に関連する FAQ を関連度順に返す。同スコアは index 文書順 (= 元の表記順)。
     *
     * @param query      質問文
     * @param maxResults 最大件数
     * @return 関連度順のエントリ。一致無しなら空
     */
    public List<FaqEntry> search(String query, int maxResults) {
        // Units form a set, so a word repeated in the query is scored only once.
        Set<String> units = toUnits( query );
        int n = _entries.size();
        if (units.isEmpty() || n == 0 || maxResults <= 0) {
            return List.of();
        }

        double[] scores = new double[n];
        // Reused across units without clearing, because the inner loop overwrites every slot
        // before any slot is read.
        int[] fieldScores = new int[n];
        for (String unit : units) {
            int df = 0; // クエリ語を 1 つでも含むエントリ数 (重み算出用の文書頻度)
            for (int i = 0; i < n; i++) {
                int fs = 0;
                if (_questions[i].contains( unit )) {
                    fs += QUESTION_WEIGHT;
                }
                if (_titles[i].contains( unit )) {
                    fs += TITLE_WEIGHT;
                }
                if (_answers[i].contains( unit )) {
                    fs += ANSWER_WEIGHT;
                }
                fieldScores[i] = fs;
                if (fs > 0) {
                    df++;
                }
            }
            // A unit no entry contains adds nothing, and skipping it also keeps df from being zero
            // in the division below.
            if (df == 0) {
                continue;
            }
            // Rare units weigh more. With n=100 and df=1 the weight is log(101)≈4.62, but with
            // df=100 it is log(2)≈0.69, which never reaches zero. A unit found in one entry's
            // question and answer adds (6+1)×4.62≈32.3 to that entry.
            double weight = Math.log( 1 + (double)n / df );
            for (int i = 0; i < n; i++) {
                if (fieldScores[i] > 0) {
                    scores[i] += fieldScores[i] * weight;
                }
            }
        }
        return topEntries( scores, maxResults );
    }

    /**
     * スコアが正のエントリを集めて降順に並べ、上位 {@code maxResults} 件を最上位スコアの一定割合で
     * 足切りして返す。
     *
     * @param scores     各エントリのスコア
     * @param maxResults 最大件数
     * @return 関連度順の {@link FaqEntry}。一致無しなら空
     */
    private List<FaqEntry> topEntries(double[] scores, int maxResults) {
        // Every score is zero or positive, so a positive score means at least one unit matched.
        List<Integer> hits = new ArrayList<>();
        for (int i = 0; i < scores.length; i++) {
            if (scores[i] > 0) {
                hits.add( i );
            }
        }
        if (hits.isEmpty()) {
            return List.of();
        }
        // 同スコアは index 文書順 (= 元の表記順) で安定化
        hits.sort( (a, b) -> {
            // Scores b and a are swapped to sort in descending order. Ties fall back to ascending
            // index, which keeps the index file's order.
            int cmp = Double.compare( scores[b], scores[a] );
            return cmp != 0 ? cmp : Integer.compare( a, b );
        } );
        // If the top score is 20, the cutoff is 5. Any later hit below 5 is dropped even when
        // fewer than maxResults entries have been collected.
        double cutoff = scores[hits.get( 0 )] * SCORE_CUTOFF_RATIO;
        List<FaqEntry> out = new ArrayList<>( Math.min( maxResults, hits.size() ) );
        for (int idx : hits) {
            // Stopping at the first hit under the cutoff is correct because hits are already in
            // descending score order.
            if (out.size() >= maxResults || scores[idx] < cutoff) {
                break;
            }
            out.add( _entries.get( idx ) );
        }
        return List.copyOf( out );
    }

    /**
     * クエリをマッチング単位にばらす。英数字主体のトークンはトークンのまま、日本語等の
     * 非 ASCII 塊は 2 文字ずつ重なる文字 2-gram にする。
     */
    static Set<String> toUnits(String query) {
        if (query == null) {
            return Set.of();
        }
        String normalized = normalize( query ).trim();
        if (normalized.isEmpty()) {
            return Set.of();
        }
        Set<String> units = new LinkedHashSet<>();
        for (String token : SPACE_PATTERN.split( normalized )) {
            if (token.isEmpty()) {
                continue;
            }
            // Short tokens and all-ASCII tokens are kept whole. For "ログ 出力先 変更" this gives {ログ,
            // 出力, 力先, 変更}: "ログ" and "変更" have only two characters, and "出力先" is split into
            // overlapping pairs.
            if (token.length() <= BIGRAM_SIZE || ASCII_TOKEN_PATTERN.matcher( token ).matches()) {
                units.add( token );
                continue;
            }
            // 非 ASCII の塊は文字 2-gram に分割
            for (int i = 0; i + BIGRAM_SIZE <= token.length(); i++) {
                units.add( token.substring( i, i + BIGRAM_SIZE ) );
            }
        }
        return units;
    }

    /**
     * テキストを検索用に正規化する。NFKC で全角英数字・半角カナを畳み、小文字化することで
     * 表記揺れによる不一致を減らす。null は空文字。
     */
    static String normalize(String s) {
        if (s == null) {
            return "";
        }
        // Locale.ROOT makes lowercasing the same whatever the default locale is, so the index and
        // the queries are always folded alike.
        return Normalizer.normalize( s, Normalizer.Form.NFKC ).toLowerCase( Locale.ROOT );
    }
}

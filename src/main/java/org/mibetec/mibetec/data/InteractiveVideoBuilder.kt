/*
 * Turns lesson and book JSON objects into timed interactive videos, and into a catalog of video
 * entries that are built only on demand. catalog walks every lesson list and book and estimates
 * each video's length and checkpoint count with the same helpers the builders use. It then wraps
 * fromLesson or fromBook in each item's build lambda. fromSlides makes one scene per slide, plus
 * an optional code scene or a fallback scene, and each scene is a run of beats from
 * buildTimelineBeats whose start times continue from the previous scene's end. Checkpoints come
 * from quiz items, then practical problems, then a recall prompt, and attachCheckpoints pins them
 * onto at most two scenes.
 */
package org.mibetec.mibetec.data

import kotlin.math.abs
import kotlin.math.max

object InteractiveVideoBuilder {

    /**
     * Strips a leading list number such as "3. ", so "3. Router forwards packets" becomes "Router
     * forwards packets"; a number with no whitespace after it, as in "3.Router", is left
     * unchanged.
     */
    private fun cleanLine(raw: String): String =
        raw.replace(Regex("^\\d+\\.\\s+"), "").trim()

    /**
     * Reading time grows linearly with word count and is then clamped, so intros last 2.4–4.8 s
     * and other beats 3.8–9.5 s. Example: a 10-word point gives 3.0 + 10 × 0.3 = 6.0 s, while a
     * 25-word point would give 10.5 s and is cut to 9.5 s.
     */
    private fun beatDuration(text: String, isIntro: Boolean): Float {
        // Blank text splits into a single empty token, which the filter drops, so it counts as
        // zero words and gets the minimum duration.
        val words = text.trim().split(Regex("\\s+")).count { it.isNotEmpty() }
        return if (isIntro) {
            (2.2 + words * 0.25).toFloat().coerceIn(2.4f, 4.8f)
        } else {
            (3.0 + words * 0.3).toFloat().coerceIn(3.8f, 9.5f)
        }
    }

    /**
     * Returns the beats of one scene together with the scene's total length. Each beat starts at
     * the running sum of the durations before it, so the total equals the start plus the duration
     * of the last beat.
     */
    private fun buildTimelineBeats(
        sceneIndex: Int,
        title: String,
        lines: List<String>,
        tip: String?,
    ): Pair<List<VideoBeat>, Float> {
        val beats = mutableListOf<VideoBeat>()
        var at = 0f
        if (title.isNotBlank()) {
            val d = beatDuration(title, true)
            // The intro beat has line index -1 because it is not one of the scene's lines; only
            // POINT beats carry their position in lines.
            beats.add(VideoBeat("s${sceneIndex}_intro", title, VideoBeatKind.INTRO, -1, d, at))
            at += d
        }
        lines.forEachIndexed { li, line ->
            val d = beatDuration(line, false)
            beats.add(VideoBeat("s${sceneIndex}_b$li", line, VideoBeatKind.POINT, li, d, at))
            at += d
        }
        if (!tip.isNullOrBlank()) {
            val d = beatDuration(tip, false)
            beats.add(VideoBeat("s${sceneIndex}_tip", tip, VideoBeatKind.TIP, -1, d, at))
            at += d
        }
        // With no title, lines or tip, the scene still gets one 5-second intro beat, so it is
        // never empty or zero-length; its text is then the blank title.
        if (beats.isEmpty()) {
            beats.add(VideoBeat("s${sceneIndex}_intro", title, VideoBeatKind.INTRO, -1, 5f, 0f))
            at = 5f
        }
        return beats to at
    }

    /**
     * Picks up to four short labels for a scene in three passes, each run only while too few have
     * been found: "label:" prefixes first, then formula- or unit-like tokens, then plain title
     * words. The linked set keeps first-found order and drops exact duplicates, matching
     * case-sensitively.
     */
    private fun extractKeywords(title: String, lines: List<String>, tip: String?): List<String> {
        val found = linkedSetOf<String>()
        // Search order is title, then tip, then lines, so labels in the title win over those in
        // the body.
        val blob = listOfNotNull(title, tip) + lines
        // Matches uppercase abbreviations, a slash followed by one or two digits, four-digit
        // numbers, numbers with a unit such as "50 Hz" or "230 V", and short assignments such as
        // "U = R·I".
        val formulaLike = Regex("\\b([A-Z]{2,6}\\d?|/\\d{1,2}|\\d{4}|\\d+\\s?(?:Hz|kHz|MHz|GHz|V|A|W|J|N|Ω|kg|m/s|°C|%|bit|B|KB|MB|GB)|[A-Z]\\s*=\\s*[A-Za-z0-9·/*+\\-]{1,10})(?:\\b|(?<=%))")
        for (line in blob) {
            // Takes the text before a colon or dash when it is 2–24 characters long, e.g. "OSI
            // model: seven layers" yields "OSI model"; the four listed generic labels, such as
            // "tip", are skipped regardless of case.
            Regex("^([A-Za-zÀ-ž0-9/#+.\\- ]{2,24})\\s*[:–—]").find(line.trim())?.groupValues?.get(1)?.trim()
                ?.takeIf { it.isNotBlank() && it.lowercase() !in setOf("tip", "cíl", "příklad", "pozor") }
                ?.let { found.add(it) }
            if (found.size >= 4) break
        }
        // Formula tokens are added only while the set has fewer than four entries, so later
        // matches are dropped rather than replacing earlier ones.
        if (found.size < 4) {
            blob.forEach { line ->
                formulaLike.findAll(line).forEach { m ->
                    if (found.size < 4) found.add(m.value.trim())
                }
            }
        }
        // Title words are a last resort, used only when fewer than three keywords exist; words
        // shorter than 3 or longer than 18 characters are ignored, and the cap of four still
        // applies.
        if (found.size < 3) {
            title.split(Regex("[\\s,–—:()]+"))
                .map { it.trim() }
                .filter { it.length in 3..18 }
                .forEach { w -> if (found.size < 4) found.add(w) }
        }
        return found.take(4)
    }

    /** Několik lehkých kontrolních bodů na videu (ne celý kvíz). */
    private fun extractQuizCheckpoints(
        idPrefix: String,
        quiz: List<J>,
        maxCount: Int,
    ): List<VideoCheckpoint> {
        // Walks the quiz in order and keeps the first maxCount usable questions. The id uses the
        // question's position in the full quiz, so skipped items leave gaps such as "_cp_0"
        // followed by "_cp_3".
        val picked = mutableListOf<VideoCheckpoint>()
        quiz.forEachIndexed { qi, q ->
            if (picked.size >= maxCount) return@forEachIndexed
            val prompt = q.str("prompt").trim()
            // Prompts containing either of these two phrases, ignoring case, are skipped.
            if (prompt.isEmpty() || prompt.contains("v této lekci", ignoreCase = true) ||
                prompt.contains("v tomto cvičení", ignoreCase = true)
            ) return@forEachIndexed
            val rawOptions = q.strs("options")
            val options = rawOptions.filter { it.isNotBlank() }
            // The stored index counts blank options too, so it is moved onto the filtered list; a
            // blank or missing correct option gives -1.
            val correct = q.int("correct", -1).let { c ->
                if (rawOptions.getOrNull(c).isNullOrBlank()) -1 else rawOptions.take(c).count { it.isNotBlank() }
            }
            // A question needs at least two non-blank options and a correct index inside that
            // filtered list; otherwise it is skipped instead of failing.
            if (options.size < 2 || correct !in options.indices) return@forEachIndexed
            picked.add(
                VideoCheckpoint(
                    id = "${idPrefix}_cp_$qi",
                    prompt = prompt,
                    options = options,
                    correctIndex = correct,
                    revealAnswer = options[correct],
                    explanation = q.str("expl").trim(),
                ),
            )
        }
        return picked
    }

    /** Interaktivní body z praktických úloh. */
    private fun extractProblemCheckpoints(
        idPrefix: String,
        problems: List<J>,
        maxCount: Int,
    ): List<VideoCheckpoint> {
        // Turns practical problems into at most maxCount checkpoints. Problems without a prompt or
        // an answer are skipped, integer answers become multiple choice, and every other answer
        // becomes a free-answer checkpoint.
        val picked = mutableListOf<VideoCheckpoint>()
        problems.forEachIndexed { pi, p ->
            if (picked.size >= maxCount) return@forEachIndexed
            val prompt = p.str("prompt").trim()
            val answerRaw = p.str("answer").trim()
            val hint = p.str("hint").trim()
            if (prompt.isEmpty() || answerRaw.isEmpty()) return@forEachIndexed

            // An answer written as "num: 42" is read as 42; this stripped form is also the
            // expected answer for free-answer checkpoints.
            val normalized = answerRaw.removePrefix("num:").trim()
            val numericAns = normalized.toIntOrNull()
            if (numericAns != null) {
                // Distractor spacing scales with the answer's size: 1 up to 5, 2 up to 20, 5 up to
                // 100, and beyond that a tenth of the value but at least 10, e.g. 450 gives 45.
                val delta = when {
                    abs(numericAns) <= 5 -> 1
                    abs(numericAns) <= 20 -> 2
                    abs(numericAns) <= 100 -> 5
                    else -> max(10, abs(numericAns) / 10)
                }
                // Candidates are the answer, answer + delta, answer − delta, and twice the answer
                // (or 2 × delta when the answer is 0). Example: 42 with delta 5 gives 42, 47, 37,
                // 84; 0 gives 0, 1, -1, 2; 1 gives 1, 2, 0 and a repeated 2, so only three options
                // remain.
                val distinct = linkedSetOf(
                    numericAns,
                    numericAns + delta,
                    (numericAns - delta).takeIf { it != numericAns } ?: (numericAns + delta * 2),
                    (numericAns * 2).takeIf { numericAns != 0 } ?: (delta * 2),
                )
                var opts = distinct.map { it.toString() }.take(4)
                // Fewer than three distinct options falls through to the free-answer form below.
                if (opts.size >= 3) {
                    // The rotation amount comes from the hash of the id prefix plus the problem
                    // index. The correct answer therefore does not always sit first, yet the order
                    // is identical every time the same video is built.
                    val shift = abs("$idPrefix$pi".hashCode()) % opts.size
                    opts = opts.indices.map { opts[(it + shift) % opts.size] }
                    // The correct index is looked up after rotation, because rotation moves the
                    // answer away from position 0.
                    val idx = opts.indexOf(numericAns.toString())
                    picked.add(
                        VideoCheckpoint(
                            id = "${idPrefix}_prob_$pi",
                            prompt = prompt,
                            options = opts,
                            correctIndex = idx,
                            revealAnswer = numericAns.toString(),
                            explanation = hint,
                        ),
                    )
                    return@forEachIndexed
                }
            }
            // Volná odpověď bez možností
            picked.add(
                VideoCheckpoint(
                    id = "${idPrefix}_prob_$pi",
                    prompt = prompt,
                    revealAnswer = normalized,
                    explanation = hint,
                ),
            )
        }
        return picked
    }

    /**
     * Builds the full video from slide objects: scenes first, then checkpoints attached to them,
     * then a visual theme chosen from the subject key. Scene indices equal their position in the
     * list, which attachCheckpoints relies on when matching slots.
     */
    private fun fromSlides(
        id: String,
        title: String,
        subtitle: String,
        subjectKey: String,
        subjectLabel: String,
        slides: List<J>,
        quiz: List<J> = emptyList(),
        problems: List<J> = emptyList(),
        code: String? = null,
        content: Content,
        lang: UiLang,
        targetPage: String? = null,
        isFree: Boolean = true,
    ): InteractiveVideo {
        val scenes = mutableListOf<VideoScene>()
        // Running start time, so each scene begins where the previous one ended.
        var offset = 0f
        // At most six non-empty, de-numbered lines per slide are used; the catalog's estimate also
        // takes six lines, so the two stay close.
        slides.forEachIndexed { index, slide ->
            val lines = slide.strs("lines")
                .map { cleanLine(it) }
                .filter { it.isNotEmpty() }
                .take(6)
            val slideTitle = slide.str("title").ifBlank { title }
            val tip = slide.strOrNull("tip")?.trim()?.takeIf { it.isNotEmpty() }
            val (beats, duration) = buildTimelineBeats(index, slideTitle, lines, tip)
            scenes.add(
                VideoScene(
                    index = index,
                    kicker = slide.str("kicker").ifBlank {
                        // A slide without a kicker gets a formatted label built from its 1-based
                        // number and the slide count, e.g. 2 and 5 for the second of five slides.
                        content.fmt("vid_scene_fmt", lang, index + 1, slides.size)
                    },
                    title = slideTitle,
                    beats = lines,
                    tip = tip,
                    keywords = extractKeywords(slideTitle, lines, tip),
                    timelineBeats = beats,
                    durationSec = duration,
                    startSec = offset,
                ),
            )
            offset += duration
        }

        // A non-blank code sample adds one extra scene after the slides, with fixed translated
        // text and only the first 12 lines of code shown. Its index is the current scene count and
        // it starts at the current offset, so it directly follows the last slide.
        code?.trim()?.takeIf { it.isNotEmpty() }?.let { snippet ->
            val codePreview = snippet.lines().take(12).joinToString("\n")
            val sceneTitle = content.tr("vid_code_scene_title", lang)
            val lines = listOf(
                content.tr("vid_code_scene_line1", lang),
                content.tr("vid_code_scene_line2", lang),
            )
            val tip = content.tr("vid_code_scene_tip", lang)
            val (beats, duration) = buildTimelineBeats(scenes.size, sceneTitle, lines, tip)
            scenes.add(
                VideoScene(
                    index = scenes.size,
                    kicker = content.tr("vid_code_scene_kicker", lang),
                    title = sceneTitle,
                    beats = lines,
                    tip = tip,
                    codeSnippet = codePreview,
                    keywords = listOf("C#", "Main()", "Console"),
                    timelineBeats = beats,
                    durationSec = duration,
                    startSec = offset,
                ),
            )
        }

        // With no slides and no code, a single scene built from the subtitle, or from the title
        // when the subtitle is blank, keeps the video playable.
        if (scenes.isEmpty()) {
            val fallback = subtitle.ifBlank { title }
            val (beats, duration) = buildTimelineBeats(0, title, listOf(fallback), null)
            scenes.add(
                VideoScene(
                    index = 0,
                    kicker = subjectLabel,
                    title = title,
                    beats = listOf(fallback),
                    keywords = extractKeywords(title, listOf(subtitle), null),
                    timelineBeats = beats,
                    durationSec = duration,
                    startSec = 0f,
                ),
            )
        }

        // Checkpoint sources are tried in order, each only when the previous one produced none: up
        // to two quiz questions, then up to two problems, then one recall question.
        val checkpoints = extractQuizCheckpoints(id, quiz, 2).ifEmpty {
            extractProblemCheckpoints(id, problems, 2)
        }.ifEmpty {
            // The recall answer is the first slide tip with any leading "Tip:" removed, provided
            // at least 12 characters remain; otherwise it is the first de-numbered line of the
            // first slide with at least 16 characters.
            val tip = slides.firstNotNullOfOrNull { it.strOrNull("tip")?.takeIf { t -> t.isNotBlank() } }
                ?.replace(Regex("^Tip:\\s*", RegexOption.IGNORE_CASE), "")
                ?.trim()
                ?.takeIf { it.length >= 12 }
            val fallback = tip ?: slides.firstOrNull()?.strs("lines")?.map { cleanLine(it) }
                ?.firstOrNull { it.length >= 16 }
            // If neither source yields text, the list stays empty and the video has no
            // checkpoints.
            listOfNotNull(
                if (fallback != null) {
                    // The recall prompt names the slide the answer comes from (the first slide
                    // that has a tip, or the first slide when the answer is one of its lines),
                    // falling back to the video title and then to a fixed literal when that is
                    // blank; it has no options and a correctIndex of -1.
                    VideoCheckpoint(
                        id = "${id}_recall",
                        prompt = content.fmt(
                            "vid_concept_prompt",
                            lang,
                            (if (tip != null) slides.firstOrNull { it.strOrNull("tip")?.isNotBlank() == true } else slides.firstOrNull())
                                ?.str("title")
                                ?.takeIf { it.isNotBlank() } ?: title.ifBlank { "Graduately" },
                        ),
                        options = emptyList(),
                        correctIndex = -1,
                        revealAnswer = fallback,
                        explanation = content.tr("vid_recall_hint", lang),
                    )
                } else {
                    null
                },
            )
        }
        val withCheckpoints = attachCheckpoints(scenes, checkpoints)

        // Subject keys not listed here fall back to the timeline theme.
        val theme = when (subjectKey) {
            "code", "apps" -> VideoVisualTheme.CODE
            "zdr", "flask" -> VideoVisualTheme.MOLECULE
            "wifi", "chip" -> VideoVisualTheme.NETWORK
            "elk", "bolt", "str" -> VideoVisualTheme.WAVE
            "stv", "ruler", "function" -> VideoVisualTheme.GRAPH
            "uk", "de" -> VideoVisualTheme.AUDIO_WAVE
            "pg", "eko", "gas", "uct", "zem" -> VideoVisualTheme.DATA_CHART
            else -> VideoVisualTheme.TIMELINE
        }

        return InteractiveVideo(
            id = id,
            title = title,
            subtitle = subtitle,
            subjectKey = subjectKey,
            subjectLabel = subjectLabel,
            visualTheme = theme,
            scenes = withCheckpoints,
            targetPage = targetPage,
            isBook = false,
            isFree = isFree,
        )
    }

    /**
     * Pulls slides, quiz, problems and code out of a lesson object and delegates to fromSlides.
     * The quiz falls back to "readQuiz" and then "listenQuiz" when the earlier arrays are empty,
     * the same order catalog uses for its checkpoint count.
     */
    fun fromLesson(
        id: String,
        title: String,
        subtitle: String,
        subjectKey: String,
        subjectLabel: String,
        lesson: J,
        content: Content,
        lang: UiLang,
        targetPage: String? = null,
        isFree: Boolean = true,
    ): InteractiveVideo {
        val slides = lesson.arr("slides")
        val quiz = lesson.arr("quiz").ifEmpty { lesson.arr("readQuiz") }
            .ifEmpty { lesson.arr("listenQuiz") }
        val problems = lesson.arr("problems")
        val code = lesson.strOrNull("code")
        return fromSlides(
            id = id,
            title = title,
            subtitle = subtitle,
            subjectKey = subjectKey,
            subjectLabel = subjectLabel,
            slides = slides,
            quiz = quiz,
            problems = problems,
            code = code,
            content = content,
            lang = lang,
            targetPage = targetPage,
            isFree = isFree,
        )
    }

    /**
     * Builds a book video from at most five notes of at most five lines each, with no tips and no
     * code scene. Only quiz checkpoints are used, so a book without a usable quiz gets none, and
     * the "book_" id prefix matches the catalog entry.
     */
    fun fromBook(book: J, content: Content, lang: UiLang, isFree: Boolean): InteractiveVideo {
        val id = "book_${book.str("id")}"
        val title = book.str("title")
        // A blank genre falls back to the translation of the book's subKey.
        val subtitle = book.str("genre").ifBlank { content.tr(book.str("subKey"), lang) }
        val subjectLabel = content.tr("Maturitní četba", lang)
        val notes = book.arr("notes").take(5)
        val scenes = mutableListOf<VideoScene>()
        var offset = 0f
        // Scene start times accumulate in offset exactly as in fromSlides, and the kicker shows
        // the position out of the note count, e.g. "2 / 5", followed by the translated kicker
        // text.
        notes.forEachIndexed { index, noteObj ->
            val noteTitle = noteObj.str("title").ifBlank { title }
            val lines = noteObj.strs("lines").map { cleanLine(it) }.filter { it.isNotEmpty() }.take(5)
            val (beats, duration) = buildTimelineBeats(index, noteTitle, lines, null)
            scenes.add(
                VideoScene(
                    index = index,
                    kicker = "${index + 1} / ${notes.size} · ${content.tr("vid_book_intro_kicker", lang)}",
                    title = noteTitle,
                    beats = lines,
                    keywords = extractKeywords(noteTitle, lines, null),
                    timelineBeats = beats,
                    durationSec = duration,
                    startSec = offset,
                ),
            )
            offset += duration
        }
        // This is the same single-scene fallback as in fromSlides, but it uses the book kicker
        // instead of the subject label.
        if (scenes.isEmpty()) {
            val fallback = subtitle.ifBlank { title }
            val (beats, duration) = buildTimelineBeats(0, title, listOf(fallback), null)
            scenes.add(
                VideoScene(
                    index = 0,
                    kicker = content.tr("vid_book_intro_kicker", lang),
                    title = title,
                    beats = listOf(fallback),
                    keywords = extractKeywords(title, listOf(subtitle), null),
                    timelineBeats = beats,
                    durationSec = duration,
                    startSec = 0f,
                ),
            )
        }
        val checkpoints = extractQuizCheckpoints(id, book.arr("quiz"), 2)
        return InteractiveVideo(
            id = id,
            title = title,
            subtitle = subtitle,
            subjectKey = "cz",
            subjectLabel = subjectLabel,
            visualTheme = VideoVisualTheme.TIMELINE,
            scenes = attachCheckpoints(scenes, checkpoints),
            targetPage = book.str("page"),
            isBook = true,
            isFree = isFree,
        )
    }

    /** Jeden kontrolní bod doprostřed videa, další (nebo jediný) na poslední scénu. */
    private fun attachCheckpoints(
        scenes: List<VideoScene>,
        checkpoints: List<VideoCheckpoint>,
    ): List<VideoScene> {
        // Places at most two checkpoints. With one scene, only the first checkpoint is kept, on
        // that scene; with one checkpoint, it goes on the last scene; otherwise the first goes
        // near the middle and the second on the last scene. Example: five scenes give slots 1 and
        // 4, and two scenes give slots 0 and 1.
        if (scenes.isEmpty() || checkpoints.isEmpty()) return scenes
        // The middle slot is capped below the last index so the two slots never coincide; since
        // this branch always has at least two scenes, the cap is never negative.
        val slotIndices = when {
            scenes.size == 1 -> listOf(0)
            checkpoints.size == 1 -> listOf(scenes.lastIndex)
            else -> listOf(
                (scenes.size / 2 - 1).coerceIn(0, scenes.lastIndex - 1),
                scenes.lastIndex,
            )
        }
        val bySlot = HashMap<Int, VideoCheckpoint>()
        // Checkpoints beyond the available slots are ignored.
        checkpoints.forEachIndexed { ci, cp ->
            if (ci < slotIndices.size) bySlot[slotIndices[ci]] = cp
        }
        // Scenes are matched by their index field, and copy replaces only the scenes that receive
        // a checkpoint.
        return scenes.map { scene -> bySlot[scene.index]?.let { cp -> scene.copy(checkpoint = cp) } ?: scene }
    }

    /**
     * Lists every video the content can produce, optionally limited to the given subject keys,
     * where null means all. Each item carries an estimated length and checkpoint count, while the
     * video itself is built only when the item's build lambda runs.
     */
    fun catalog(content: Content, lang: UiLang, subjectKeys: Set<String>?): List<VideoCatalogItem> {
        val items = mutableListOf<VideoCatalogItem>()

        fun include(icon: String) = subjectKeys == null || subjectKeys.contains(icon)

        // The name comes from the first subject whose icon matches, translated by its key; an
        // unknown icon is shown as its uppercased text.
        fun subjectName(icon: String): String =
            content.subjects.firstOrNull { it.str("icon") == icon }
                ?.let { content.tr(it.str("key"), lang) }
                ?: icon.uppercase()

        fun addLessonList(
            prefix: String,
            subjectKey: String,
            lessons: List<J>,
            year: Int,
            exPageFor: (Int) -> String,
        ) {
            if (!include(subjectKey)) return
            val subjLabel = subjectName(subjectKey)
            for (l in lessons) {
                val slides = l.arr("slides")
                // Lessons without slides get no video.
                if (slides.isEmpty()) continue
                val lid = l.int("id")
                // Ids are "lesson_" plus the prefix and lesson id, e.g. "lesson_net2_4", so lists
                // that share a subject stay distinct only through different prefixes.
                val vidId = "lesson_${prefix}_$lid"
                val lessonTitle = content.tr(l.str("titleKey"), lang)
                val subtitle = content.tr(l.str("subKey"), lang)
                // Only lessons 1–3 of year-one lists are free, and nothing from year 2 or later is
                // free here.
                val isFree = year <= 1 && lid <= 3
                val quiz = l.arr("quiz").ifEmpty { l.arr("readQuiz") }
                    .ifEmpty { l.arr("listenQuiz") }
                val problems = l.arr("problems")
                val hasCode = !l.strOrNull("code").isNullOrBlank()
                // Length is estimated by running buildTimelineBeats per slide, plus a flat 13
                // seconds when the lesson has code. The estimate uses the raw slide title and
                // keeps empty lines, so it can differ slightly from the built video.
                val estSec = slides.sumOf { slide ->
                    val t = slide.str("title")
                    val lines = slide.strs("lines").map { cleanLine(it) }
                    buildTimelineBeats(0, t, lines.take(6), slide.strOrNull("tip")).second.toDouble()
                }.toFloat() + if (hasCode) 13f else 0f
                // Counts quiz checkpoints first and problem checkpoints second, mirroring
                // fromSlides; when both are zero, it reports 1.
                val cpCount = extractQuizCheckpoints(vidId, quiz, 2).size.takeIf { it > 0 }
                    ?: extractProblemCheckpoints(vidId, problems, 2).size.coerceAtLeast(1)
                // The target page comes from the list's mapping, e.g. lesson 3 of the "net" list
                // maps to "netex3".
                val targetPage = exPageFor(lid)
                // The build lambda captures the lesson object and the already translated strings,
                // so a later build uses the language chosen when the catalog was made.
                items.add(
                    VideoCatalogItem(
                        id = vidId,
                        title = lessonTitle,
                        subtitle = subtitle,
                        subjectKey = subjectKey,
                        subjectLabel = subjLabel,
                        durationSec = estSec.coerceAtLeast(10f),
                        checkpointCount = cpCount,
                        isFree = isFree,
                        isBook = false,
                        targetPage = targetPage,
                        buildVideo = {
                            fromLesson(vidId, lessonTitle, subtitle, subjectKey,
                                subjLabel, l, content, lang, targetPage, isFree)
                        },
                    ),
                )
            }
        }

        // Each call registers one lesson list under its id prefix, subject icon, school year and
        // exercise-page pattern; several lists share an icon, so filtering by one key keeps all of
        // them.
        addLessonList("net", "wifi", content.netLessons, 1) { "netex$it" }
        addLessonList("net2", "wifi", content.itLessons("net2"), 2) { "net2ex$it" }
        addLessonList("net3", "wifi", content.itLessons("net3"), 3) { "net3ex$it" }
        addLessonList("net4", "wifi", content.itLessons("net4"), 4) { "net4ex$it" }
        addLessonList("hw", "chip", content.hw, 1) { "hwex$it" }
        addLessonList("hw2", "chip", content.itLessons("hw2"), 2) { "hw2ex$it" }
        addLessonList("hw3", "chip", content.itLessons("hw3"), 3) { "hw3ex$it" }
        addLessonList("hw4", "chip", content.itLessons("hw4"), 4) { "hw4ex$it" }
        addLessonList("lit", "cz", content.lit, 1) { "litex$it" }
        addLessonList("lit2", "cz", content.lit2, 2) { "lit2ex$it" }
        addLessonList("lit3", "cz", content.lit3, 3) { "lit3ex$it" }
        addLessonList("lit4", "cz", content.lit4, 4) { "lit4ex$it" }
        addLessonList("mat", "function", content.mat, 1) { "matex$it" }
        addLessonList("mat2", "function", content.mat2, 2) { "mat2ex$it" }
        addLessonList("mat3", "function", content.mat3, 3) { "mat3ex$it" }
        addLessonList("mat4", "function", content.mat4, 4) { "mat4ex$it" }
        addLessonList("mat0", "function", content.mat0, 1) { "mat0ex$it" }
        addLessonList("fyz", "bolt", content.fyz, 1) { "fyzex$it" }
        addLessonList("fyz2", "bolt", content.fyz2, 2) { "fyz2ex$it" }
        addLessonList("fyz3", "bolt", content.fyz3, 3) { "fyz3ex$it" }
        addLessonList("fyz4", "bolt", content.fyz4, 4) { "fyz4ex$it" }
        addLessonList("cs", "code", content.cs, 1) { "csunit$it" }
        addLessonList("cs2", "code", content.cs2, 2) { "cs2unit$it" }
        addLessonList("cs3", "code", content.cs3, 3) { "cs3unit$it" }
        addLessonList("cs4", "code", content.cs4, 4) { "cs4unit$it" }
        addLessonList("on", "people", content.on, 1) { "onex$it" }
        addLessonList("on2", "people", content.on2, 2) { "on2ex$it" }
        addLessonList("on3", "people", content.on3, 3) { "on3ex$it" }
        addLessonList("on4", "people", content.on4, 4) { "on4ex$it" }
        addLessonList("chem", "flask", content.chem, 1) { "chemex$it" }
        addLessonList("bio", "flask", content.bio, 1) { "bioex$it" }
        // English and German lessons come per year, with one list for each of years 1–4.
        for (y in 1..4) {
            addLessonList("en$y", "uk", content.enYear(y), y) { "en${y}ex$it" }
            addLessonList("de$y", "de", content.deYear(y), y) { "de${y}ex$it" }
        }
        addLessonList("tg", "ruler", content.tg, 1) { "tgex$it" }
        addLessonList("tg2", "ruler", content.tg2, 2) { "tg2ex$it" }
        addLessonList("tg3", "ruler", content.tg3, 3) { "tg3ex$it" }
        addLessonList("tg4", "ruler", content.tg4, 4) { "tg4ex$it" }
        addLessonList("pg", "brush", content.pg, 1) { "pgex$it" }
        addLessonList("pg2", "brush", content.pg2, 2) { "pg2ex$it" }
        addLessonList("pg3", "brush", content.pg3, 3) { "pg3ex$it" }
        addLessonList("pg4", "brush", content.pg4, 4) { "pg4ex$it" }
        addLessonList("sw", "apps", content.sw, 1) { "swex$it" }
        addLessonList("sw2", "apps", content.sw2, 2) { "sw2ex$it" }
        addLessonList("sw3", "apps", content.sw3, 3) { "sw3ex$it" }
        addLessonList("sw4", "apps", content.sw4, 4) { "sw4ex$it" }
        // Course years use their own prefix when one is given, and otherwise one derived by
        // Content.coursePrefix from the course code and year.
        for (course in content.courses) {
            val code = course.str("code")
            val icon = course.str("icon")
            for (yearObj in course.arr("years")) {
                val year = yearObj.int("year")
                val prefix = yearObj.str("prefix").ifEmpty { Content.coursePrefix(code, year) }
                val lessons = yearObj.arr("lessons")
                addLessonList(prefix, icon, lessons, year) { n -> "course_${code}_y${year}_e$n" }
            }
        }

        // Knihy z maturitní četby — s kvízovými otázkami přímo na videu.
        if (include("cz")) {
            // Books are listed only when "cz" is included. Their estimates take the same five
            // notes and five lines as fromBook, and only quiz checkpoints are counted.
            val bookSubj = content.tr("Maturitní četba", lang)
            for (b in content.books) {
                val notes = b.arr("notes")
                if (notes.isEmpty()) continue
                val bid = b.str("id")
                val vidId = "book_$bid"
                // Free access for books is decided by AccessPolicy, not by year and lesson number.
                val isFree = AccessPolicy.isBookFree(bid)
                val estSec = notes.take(5).sumOf { note ->
                    val t = note.str("title")
                    val lines = note.strs("lines").map { cleanLine(it) }
                    buildTimelineBeats(0, t, lines.take(5), null).second.toDouble()
                }.toFloat()
                val cpCount = extractQuizCheckpoints(vidId, b.arr("quiz"), 2).size
                val bookTitle = b.str("title")
                val bookSub = b.str("genre").ifBlank { content.tr(b.str("subKey"), lang) }
                items.add(
                    VideoCatalogItem(
                        id = vidId,
                        title = bookTitle,
                        subtitle = bookSub,
                        subjectKey = "cz",
                        subjectLabel = bookSubj,
                        durationSec = estSec.coerceAtLeast(10f),
                        checkpointCount = cpCount,
                        isFree = isFree,
                        isBook = true,
                        targetPage = b.str("page"),
                        buildVideo = { fromBook(b, content, lang, isFree) },
                    ),
                )
            }
        }

        // Free items come first, and within each group lessons come before books; the sort is
        // stable, so the registration order above is kept inside each group.
        return items.sortedWith(compareByDescending<VideoCatalogItem> { it.isFree }.thenBy { it.isBook })
    }
}

/*
 * Holds the app's user-facing text as German string constants in one singleton, grouped loosely by
 * screen area such as search, actions, navigation, memory templates and the AI settings; callers
 * read the values directly, and only the selection count needs a function because it takes a
 * number.
 */
package ev.mana.memoro.android.i18n

object MemoroStrings {
    val searchPlaceholder = "Memos durchsuchen"
    val searchClose = "Suche schließen"
    val screenTitle = "Deine Memos"
    /**
     * Inserts the count before a fixed word, so 3 gives "3 ausgewählt"; the text does not change
     * with the number, so 0 and 1 read the same way.
     */
    fun selectCount(count: Int) = "$count ausgewählt"
    val stateLoading = "Wird geladen"
    val stateActionFailed = "Aktion fehlgeschlagen"

    val actionBack = "Zurück"
    val actionRestore = "Wiederherstellen"
    val actionSelect = "Auswählen"
    val actionSearch = "Suchen"
    val actionDeselect = "Abwählen"
    val actionArchive = "Archivieren"
    val actionDelete = "Löschen"
    /**
     * The ellipsis form and the short form sit side by side, so each caller picks whichever fits
     * its context.
     */
    val actionShare = "Teilen …"
    val actionShareShort = "Teilen"
    val actionOpenInBrowser = "Im Browser öffnen"
    val actionFavorite = "Favorit"
    val actionFavoriteRemove = "Favorit entfernen"
    val actionDone = "Fertig"

    val navToday = "Heute"
    val navDiscover = "Entdecken"
    val navPlaces = "Orte"
    val navMap = "Karte"

    val actionCancel = "Abbrechen"
    val actionSave = "Speichern"
    val actionNone = "Keine"
    val actionOk = "OK"

    val actionAdd = "Hinzufügen"
    val actionRefresh = "Aktualisieren"
    val actionCopy = "Kopieren"
    val actionOpenOriginal = "Original öffnen"
    val actionCopyLink = "Link kopieren"

    val memories = "Memories"
    val memoriesSection = "Vorlagen"
    val memoriesTitle = "Standard-Memories"
    val memoriesName = "Name"
    val memoriesNameHint = "z.B. Zusammenfassung"
    val memoriesPrompt = "Instruktion ans LLM"
    val memoriesPromptHint = "Das Transkript wird automatisch angehängt — beschreibe nur, was erzeugt werden soll."
    val memoriesAuto = "Standard"
    val memoriesAdd = "Vorlage hinzufügen"
    val memoriesRemove = "Entfernen"
    val memoriesNew = "Neue Vorlage"
    val memoriesEdit = "Vorlage bearbeiten"
    val memoriesEditAction = "Bearbeiten"
    /**
     * The parts are joined with plus, so the trailing space inside the first literal is the only
     * thing keeping the two sentences from running together.
     */
    val memoriesFooter =
        "Aktivierte Vorlagen laufen nach jeder Transkription automatisch — lokal auf dem Gerät, " +
            "gratis. Tippe eine Vorlage zum Bearbeiten; eigene lassen sich per Wischen löschen."
    val memoriesCatalog = "Katalog"
    val memoriesCatalogHint =
        "Der Katalog bietet von mana gepflegte Rezepte. Abonnierte erscheinen oben als Vorlage und laufen lokal."
    val memoriesCatalogLoading = "Lade Katalog …"
    val memoriesSubscribe = "Abonnieren"
    val memoriesSubscribeCatalog = "Aus Katalog abonnieren"

    val kiTitle = "Künstliche Intelligenz"
    /**
     * As with the other multi-part texts, each literal except the last ends with a space so the
     * joined result reads as normal prose.
     */
    val kiIntro =
        "Alles, was Memoro für dich denkt — und wo es rechnet. " +
        "Lokale Modelle laufen gratis und offline auf dem Gerät; nichts verlässt es."
    val kiTranscriptionTitle = "Transkription"
    val kiTranscriptionFooter = "Wo deine Aufnahmen in Text umgewandelt werden."
    val kiQualityTitle = "Genauigkeit"
    val kiQualityFooter = "Höhere Genauigkeit braucht mehr Speicher und etwas mehr Zeit pro Aufnahme."
    val kiSummaryTitle = "Zusammenfassung & Titel"
    val kiSummaryFooter =
        "Memoro schlägt dir Titel für deine Aufnahmen vor — gratis, offline und ohne Guthaben. " +
        "Bessere Vorschläge brauchen mehr Speicher und ein stärkeres Gerät."
    val kiDetailsShow = "Details anzeigen"
    val kiDetailsHide = "Details verbergen"
}

/*
 * Collects every translation key the mod's code can build, some derived from enum constants and
 * some from fixed suffix lists, then loads the English lang file from the classpath and checks
 * that none is left once the file's keys are removed. Keys built from enums follow the constants,
 * so a new constant without a lang entry fails here. The literal lists must be edited by hand when
 * a screen or message gains a key. A TreeSet keeps the missing keys sorted in the failure output.
 */
package ai.ralbevik.measurement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ai.ralbevik.measurement.core.RadioNotes;
import ai.ralbevik.measurement.core.SurveyData;
import ai.ralbevik.measurement.core.SurveySelection;
import ai.ralbevik.measurement.platform.RadioNetworking;
import ai.ralbevik.measurement.platform.SurveyWorldData;
import ai.ralbevik.measurement.platform.TabletNetworking;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/** Every translation key the mod's code can build has an entry in en_us.json. */
class LangKeysTest {
    /**
     * Prefixes for chat messages and for screen text, the two key families most lists below join
     * onto.
     */
    private static final String M = "message.haibaras_traverse.", S = "screen.haibaras_traverse.";
    /**
     * Keys still to be found; being a set, a key added twice is checked once.
     */
    private final Set<String> keys = new TreeSet<>();

    /** Adds prefix + each space-separated suffix. */
    private void add(String prefix, String suffixes) {
        // Splits on runs of spaces, so the joined multi-line lists may carry extra spaces at their
        // seams; a list that began with a space would add the bare prefix, since split keeps a
        // leading empty string.
        for (String suffix : suffixes.split(" +")) keys.add(prefix + suffix);
    }

    @Test
    void everyKeyTheCodeBuildsHasAnEntry() throws Exception {
        for (SurveyData.Policy policy : SurveyData.Policy.values())
            keys.add(S + "policy_" + policy.name().toLowerCase(Locale.ROOT));
        // The same mapping as SurveyPenItem.useOn; no default, so a new constant needs a key here.
        for (SurveySelection.ClickResult result : SurveySelection.ClickResult.values())
            keys.add(M + "pen_" + switch (result) {
                case ADDED -> "added";
                case UNDONE -> "undone";
                case CLOSED -> "closed";
                case ALREADY_CLOSED -> "already_closed";
                case DUPLICATE -> "duplicate";
                // Two suffixes differ from the constant names (WRONG_DIMENSION gives dimension,
                // LIMIT_REACHED gives limit), so for this enum the name cannot simply be
                // lowercased.
                case WRONG_DIMENSION -> "dimension";
                case LIMIT_REACHED -> "limit";
                case INVALID_BOUNDARY -> "invalid_boundary";
            });
        for (SurveyWorldData.UpdateResult result : SurveyWorldData.UpdateResult.values())
            keys.add(M + "archive_" + result.name().toLowerCase(Locale.ROOT));
        for (RadioNetworking.Status status : RadioNetworking.Status.values())
            keys.add(M + "radio_" + status.name().toLowerCase(Locale.ROOT));
        // Tablet statuses are screen text, so they take the screen prefix rather than the message
        // one.
        for (TabletNetworking.Status status : TabletNetworking.Status.values())
            keys.add(S + "tablet_status_" + status.name().toLowerCase(Locale.ROOT));
        // Headings supply their own suffix through translationSuffix instead of their lowercased
        // name.
        for (RadioNotes.Heading heading : RadioNotes.Heading.values())
            keys.add(S + "radio_heading_" + heading.translationSuffix());
        // Chapter ids and, at the same index, each chapter's page count; pages is read by the
        // chapter index, so the two arrays must keep the same length and order.
        String[] chapters = {"start", "survey", "map", "radio", "desk", "help", "recipes"};
        int[] pages = {2, 3, 2, 1, 3, 2, 10};
        // Each chapter adds its title key plus one key per page counted from 0; e.g. desk with 3
        // pages gives desk, desk.0, desk.1 and desk.2.
        for (int chapter = 0; chapter < chapters.length; chapter++) {
            add("guide.haibaras_traverse.", chapters[chapter]);
            for (int page = 0; page < pages[chapter]; page++) add("guide.haibaras_traverse.", chapters[chapter] + "." + page);
        }
        add("guide.haibaras_traverse.", "title");
        add("item.haibaras_traverse.", "survey_pen map_tablet field_radio positioning_module copper_nugget guide");
        add("block.haibaras_traverse.", "survey_stake boundary_marker engineering_desk placed_devices");
        add("subtitles.haibaras_traverse.", "dock_insert dock_remove select success error lamp shutter radio_save");
        add(M, "pen_invalid_data preview_limit marker_saved marker_conflict"
                + " archive_stale archive_unavailable desk_recovery_placement device_place_failed device_stack_full"
                + " device_take_failed devices_read_only radio_single");
        add(M + "survey_", "stale undo cleared invalid not_closed dimension missing storage overlap full saved inherited");
        add(M + "desk_", "unreadable slot_hint slot_blocked slot_full inserted removed empty lamp_on lamp_off drawing_hint"
                + " status help regions notes unexplored samples sync_missing sync_no_regions sync_done sync_failed");
        add(S, "save undo clear saving not_closed last_region region_name region_type survey_title survey_count survey_hint"
                + " tunnel_true tunnel_false viaduct_true viaduct_false marker_title marker_name marker_position marker_hint");
        add(S + "archive_", "open form_draft title page empty missing readonly unavailable waiting dimension you owner"
                + " revision bounds_x bounds_z edit_hint readonly_hint view_hint owner_hint previous next refresh return edit");
        add(S + "radio_", "title new history input save cancel previous next close capacity position heading time empty"
                + " author page characters capture_hint waiting world_overworld world_nether world_end world_other");
        // TabletScreen's literals.
        add(S + "tablet_", "title center terrain height water regions terrain_hint height_hint water_hint regions_hint"
                + " refresh_hint zoom_out zoom_in north regions_need_sync regions_unreadable unknown_view terrain_legend"
                + " flat_legend height_small_legend height_legend no_water water_legend regions_legend"
                + " loading exploration_hint"
                + " regions_import_hint regions_outside controls scale unknown region_water region_land");
        add(S + "engineering_", "title manage layers details properties output output_later ai_later locate overview"
                + " objects project_name rename import save sync discard reopen_tabs regions routes notes markers names player"
                + " terrain height water regions_base slope object_name object_type object_note object_color locked visible"
                + " apply focus select_object discard_title discard_description legacy vertices original_author original_time"
                + " no_project readonly map_receiving map_full tablet_empty desk_empty devices");
        // The screen's own statuses, then every result EngineeringMenu and EngineeringWorldData send.
        add(S + "engineering_status_", "loading ready processing color_error invalid no_map busy read_only unsaved"
                + " missing not_owner capacity new no_project conflict imported draft saved save_first tablet_missing synced");
        // PhotoClient's statuses and labels, then the error texts PhotoServer replies with.
        add(S + "photo_", "camera album back rotate shutter hint export exporting exported folder delete delete_title"
                + " delete_confirm unnamed count empty loading ready saving saved deleted invalid timeout io_error"
                + " full no_tablet missing");

        // Read as a raw Map because only the key set is compared; the translations themselves are
        // not checked.
        Map<?, ?> lang;
        // The resource comes from the classpath; if it is absent the stream is null and building
        // the reader throws.
        try (var in = getClass().getResourceAsStream("/assets/haibaras_traverse/lang/en_us.json")) {
            lang = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Map.class);
        }
        // What remains is exactly the missing set; extra keys in the file are not reported.
        keys.removeAll(lang.keySet());
        // Comparing with an empty set makes a failure print every missing key at once.
        assertEquals(Set.of(), keys);
    }
}

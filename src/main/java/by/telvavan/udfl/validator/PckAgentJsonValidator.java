/*
 * Turns the errors of a JSON schema validation into readable JsonValidationError entries for a
 * package. For each error it finds the keyword and drops keywords that JsonSchemaError does not
 * know. A required-type error becomes one entry per missing field. The instance location is
 * rewritten as a schema pointer to fetch the field's title, description and keyword value. The
 * package is read at related pointers to add the enclosing docagentinfo names and CLN, the month
 * code and the offending value.
 */
package by.telvavan.udfl.validator;

import static org.jooq.lambda.function.Functions.not;

import by.telvavan.ais.udfl.domain.generated.system.DocAgentInfo;
import by.telvavan.udfl.constant.JsonSchemaError;
import by.telvavan.udfl.shared.model.JsonValidationError;
import by.telvavan.udfl.shared.utils.CommonUtils;
import by.telvavan.udfl.shared.utils.IntegerUtils;
import by.telvavan.udfl.shared.utils.JsonUtils;
import by.telvavan.udfl.shared.validator.JsonValidatorImpl;

import com.fasterxml.jackson.databind.JsonNode;

import dev.harrel.jsonschema.Error;
import dev.harrel.jsonschema.Validator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component(PckAgentJsonValidator.NAME)
public class PckAgentJsonValidator extends JsonValidatorImpl {

    /**
     * Bean name that PckAgentJsonSchemaValidator uses as its qualifier to inject this validator.
     */
    public static final String NAME = "pckAgentJsonValidator";

    /**
     * Pointer prefix of the docagent array; getFioAndCln adds its part only for locations under
     * this prefix.
     */
    private static final String DOCAGENT_LOCATION = "/pckagent/docagent/";
    /**
     * Placeholder word in message templates that is replaced by the field name.
     */
    private static final String FIELD_WILDCARD = "field";
    private static final String PROPERTIES_FIELD = "properties";
    private static final String ITEMS_FIELD = "items";
    private static final String TITLE_FIELD = "title";
    private static final String DESCRIPTION_FIELD = "description";
    private static final String MONTH_FIELD = "nmonth";
    private static final String MONTH_MESSAGE_PREFIX = "Код месяца: ";
    private static final String VALUE_MESSAGE_PREFIX = "Значение поля: ";

    /**
     * Both texts are parsed again so that schema and package can be read by JSON pointer. The
     * lists for each error are flattened in error order.
     */
    protected List<JsonValidationError> toJsonValidationErrors(Validator.Result result, String schema, String json) {
        JsonNode schemaJson = JsonUtils.readOrThrow(schema);
        JsonNode pckAgentJson = JsonUtils.readOrThrow(json);
        return result.getErrors().stream()
                .map(error -> toJsonValidationErrors(error, schemaJson, pckAgentJson))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    private List<JsonValidationError> toJsonValidationErrors(Error error, JsonNode schema, JsonNode pckAgent) {
        String keyword = getKeyword(error);
        // Keywords unknown to JsonSchemaError produce no entries at all.
        return JsonSchemaError.containsKeyword(keyword) ? getFields(error, keyword).stream()
                .map(field -> toJsonValidationError(error, schema, keyword, field, pckAgent))
                .collect(Collectors.toList()) : Collections.emptyList();
    }

    private JsonValidationError toJsonValidationError(Error error, JsonNode schema, String keyword, String field, JsonNode pckAgent) {
        JsonValidationError validationError = new JsonValidationError();
        validationError.setKeyword(keyword);
        validationError.setDomain(error.getInstanceLocation());
        validationError.setInstance(field);
        validationError.setMessage(getMessage(error, schema, keyword, field, pckAgent));
        validationError.setDescription(getDescription(error, schema, keyword, field));
        return validationError;
    }

    private List<String> getFields(Error error, String keyword) {
        if (JsonSchemaError.isAnyRequired(keyword)) {
            // For required-type keywords, the missing field names are parsed from the error text
            // between "[[" and "]]". StringUtils.split treats "," and " " as separate separator
            // characters, so "[[a, b]]" gives a and b.
            String fields = StringUtils.substringBetween(error.getError(), "[[", "]]");
            return Arrays.asList(StringUtils.split(fields, ", "));
        } else {
            // Other keywords have one field, the last segment of the instance location, for
            // example "nsum" from "/pckagent/docagent/0/nsum".
            return Collections.singletonList(StringUtils.substringAfterLast(error.getInstanceLocation(), "/"));
        }
    }

    private String getKeyword(Error error) {
        // Falls back to the last segment of the evaluation path when the error carries no keyword.
        return Optional.ofNullable(error.getKeyword())
                .orElseGet(() -> StringUtils.substringAfterLast(error.getEvaluationPath(), "/"));
    }

    private String getMessage(Error error, JsonNode schema, String keyword, String field, JsonNode pckAgent) {
        // Joins with ". " the text and title, the docagentinfo names and CLN, the month and the
        // value. Each part is null when its data is not found.
        return CommonUtils.joinNonEmpty(". ",
                getTextAndTitle(error, schema, keyword, field),
                getFioAndCln(error, pckAgent),
                getMonth(error, pckAgent, keyword),
                getValue(error, pckAgent));
    }

    private String getTextAndTitle(Error error, JsonNode schema, String keyword, String field) {
        return CommonUtils.joinNonEmpty(": ",
                getText(error, schema, keyword, field),
                getTitle(error, schema, keyword, field));
    }

    private String getText(Error error, JsonNode schema, String keyword, String field) {
        // Uses the keyword's template with the schema value and field name filled in. When no
        // template is found, the validator's raw error text is used.
        return JsonSchemaError.getByKeyword(keyword)
                .map(JsonSchemaError::getText)
                .map(text -> replaceKeyword(text, error, schema, keyword, field))
                .map(text -> replaceFieldWildcard(text, field))
                .orElseGet(error::getError);
    }

    private String replaceKeyword(String text, Error error, JsonNode schema, String keyword, String field) {
        // Plain substring replacement: every occurrence of the keyword in the template is
        // replaced; without a schema value the template keeps the keyword's name.
        if (text.contains(keyword)) {
            String keywordValue = getSchemaField(error, schema, keyword, field, keyword);
            text = StringUtils.replace(text, keyword, keywordValue);
        }
        return text;
    }

    private String replaceFieldWildcard(String text, String field) {
        // String.replace swaps every occurrence of "field", including any inside longer words of
        // the template.
        if (text.contains(FIELD_WILDCARD)) {
            text = text.replace(FIELD_WILDCARD, field);
        }
        return text;
    }

    private String getTitle(Error error, JsonNode schema, String keyword, String field) {
        String title = getSchemaField(error, schema, keyword, field, TITLE_FIELD);
        // A found title is wrapped in double quotes; when none is found the result stays null.
        return StringUtils.isEmpty(title) ? title : "\"" + title + "\"";
    }

    private String getDescription(Error error, JsonNode schema, String keyword, String field) {
        return getSchemaField(error, schema, keyword, field, DESCRIPTION_FIELD);
    }

    private String getSchemaField(Error error, JsonNode schema, String keyword, String field, String schemaField) {
        // Builds a pointer such as
        // /properties/pckagent/properties/docagent/items/properties/nsum/title. A missing node, a
        // null, an object or array, or empty text all give null.
        return Optional.ofNullable(getSchemaFieldLocation(error, keyword, field))
                .filter(StringUtils::isNotEmpty)
                .map(location -> location + "/" + schemaField)
                .map(schema::at)
                .filter(not(JsonNode::isNull))
                .filter(JsonNode::isValueNode)
                .map(JsonNode::asText)
                .filter(StringUtils::isNotEmpty)
                .orElse(null);
    }

    private String getSchemaFieldLocation(Error error, String keyword, String field) {
        String[] instanceLocationParts = StringUtils.split(error.getInstanceLocation(), "/");
        // Each numeric segment becomes "items" and each name becomes "properties/<name>". So
        // /pckagent/docagent/0/nsum maps to
        // /properties/pckagent/properties/docagent/items/properties/nsum.
        String schemaFieldLocation = Arrays.stream(instanceLocationParts)
                .map(part -> IntegerUtils.isInteger(part) ? ITEMS_FIELD : PROPERTIES_FIELD + "/" + part)
                .collect(Collectors.joining("/", "/", ""));

        // A required error points at the object that lacks the field, so the field's own schema is
        // one more "properties/<field>" level down.
        return JsonSchemaError.isAnyRequired(keyword) ? schemaFieldLocation + "/" + PROPERTIES_FIELD + "/" + field : schemaFieldLocation;
    }

    private String getFioAndCln(Error error, JsonNode pckAgent) {
        // From /pckagent/docagent/3/nsum this takes index 3 and reads
        // /pckagent/docagent/3/docagentinfo. A location that ends at the index, with no slash
        // after it, yields nothing.
        return Optional.of(error.getInstanceLocation())
                .filter(location -> location.startsWith(DOCAGENT_LOCATION))
                .map(location -> StringUtils.substringBetween(location, DOCAGENT_LOCATION, "/"))
                .filter(StringUtils::isNotEmpty)
                .map(location -> DOCAGENT_LOCATION + location + "/" + "docagentinfo")
                .map(pckAgent::at)
                .filter(not(JsonNode::isNull))
                .filter(JsonNode::isObject)
                .map(json -> new DocAgentInfo("docagentinfo", json))
                .map(info -> {
                    // VFAM, VNAME and VOTCH are joined with spaces, and CLN is appended after a
                    // comma.
                    String fio = CommonUtils.joinNonEmpty(" ", info.getVFAM(), info.getVNAME(), info.getVOTCH());
                    return CommonUtils.joinNonEmpty(", ", fio, info.getCLN());
                })
                .orElse(null);
    }

    private String getMonth(Error error, JsonNode pckAgent, String keyword) {
        String instanceLocation = error.getInstanceLocation();
        // A required error's location is the object that should hold the month. For other keywords
        // it is the failing value, so its parent object is searched.
        String insideObjectLocation = JsonSchemaError.isAnyRequired(keyword) ? instanceLocation : StringUtils.substringBeforeLast(instanceLocation, "/");
        Optional<JsonNode> monthObject = getMonthObject(pckAgent, insideObjectLocation);

        // If that object has no nmonth, the search climbs past trailing array indexes to the next
        // named level. From /pckagent/docagent/0/list/2 it drops "2" and "list" and tries
        // /pckagent/docagent/0. Only one such extra step is taken.
        if (!monthObject.isPresent()) {
            String outsideObjectLocation = insideObjectLocation;
            String objectName;
            do {
                objectName = StringUtils.substringAfterLast(outsideObjectLocation, "/");
                outsideObjectLocation = StringUtils.substringBeforeLast(outsideObjectLocation, "/");
            } while (IntegerUtils.isInteger(objectName));

            monthObject = getMonthObject(pckAgent, outsideObjectLocation);
        }

        // The month text gets the "Код месяца: " prefix. An nmonth that is not a scalar, or is
        // empty, gives null.
        return monthObject
                .map(json -> json.get(MONTH_FIELD))
                .filter(not(JsonNode::isNull))
                .filter(JsonNode::isValueNode)
                .map(JsonNode::asText)
                .filter(StringUtils::isNotEmpty)
                .map(month -> MONTH_MESSAGE_PREFIX + month)
                .orElse(null);
    }

    private Optional<JsonNode> getMonthObject(JsonNode pckAgent, String location) {
        // JsonNode.at returns a missing node rather than null for an absent path, and that node
        // fails the isObject test.
        return Optional.ofNullable(pckAgent.at(location))
                .filter(not(JsonNode::isNull))
                .filter(JsonNode::isObject)
                .filter(json -> json.hasNonNull(MONTH_FIELD));
    }

    private String getValue(Error error, JsonNode pckAgent) {
        // Only a non-empty scalar at the error location is shown, with the "Значение поля: "
        // prefix. Objects, arrays, nulls and absent nodes add nothing.
        return Optional.ofNullable(pckAgent.at(error.getInstanceLocation()))
                .filter(not(JsonNode::isNull))
                .filter(JsonNode::isValueNode)
                .map(JsonNode::asText)
                .filter(StringUtils::isNotEmpty)
                .map(value -> VALUE_MESSAGE_PREFIX + value)
                .orElse(null);
    }
}

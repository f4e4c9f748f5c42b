/*
 * Checks an uploaded package's file name and content, and reports the problems it finds as a
 * FlkExeption. validatingPack matches the name against the mask, maps the bytes onto PckWrapper
 * and runs bean validation. It then reads the same bytes as a tree to compare year and type with
 * the name, count docagent entries and run JSON schema validation. Messages build up in one list
 * and are thrown together at the end. Bean-validation failures and unparsable JSON stop the check
 * at once.
 */
package by.telvavan.udfl.service.impl;

import by.telvavan.jce.domain.UserCertificate;
import by.telvavan.udfl.exeption.FlkExeption;
import by.telvavan.udfl.model.PckWrapper;
import by.telvavan.udfl.service.FlkService;
import by.telvavan.udfl.service.ViolationService;
import by.telvavan.udfl.shared.model.JsonValidationError;
import by.telvavan.udfl.shared.utils.CommonUtils;
import by.telvavan.udfl.validator.JsonSchemaValidator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.ConstraintViolationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class FlkServiceImpl implements FlkService {

  private static final Logger log = LoggerFactory.getLogger ( FlkServiceImpl.class );

  /**
   * Matched against the upper-cased name, so a lower-case ".json" extension also passes. For
   * example, D123456789_2024_1_0001_12345678901234.JSON matches. The fourth group may be empty,
   * and an optional "_" plus one to four digits may follow the fourteen-digit part.
   */
  private String FILE_NAME_PATTERN = "^D\\d{9}_\\d{4}_[1-3]_\\d{0,4}_\\d{14}(()|(_\\d{1,4}))\\.JSON$";

  @Value("${app.config.url.link-to-description}")
  private String linkToDescription;

  /**
   * Taken from app.config.max-row, or 200 when the property is absent.
   */
  @Value("${app.config.max-row: 200}")
  private Integer MAX_ROW;

  @Autowired
  private ObjectMapper objectMapper;

  @Autowired
  private JsonSchemaValidator jsonSchemaValidator;

  @Autowired
  private ViolationService violationService;

  @Override
  public void validatingPackName(String name) throws FlkExeption {
    // A null name fails the check instead of throwing a NullPointerException, and the message
    // includes the configured description link.
    if (Objects.isNull ( name ) || !name.toUpperCase ( ).matches ( FILE_NAME_PATTERN )) {
      throw new FlkExeption ( String.format ( "Имя файла [%s] не соответствует маске 'DУУУУУУУУУ_ГГГГ_Т_ПППП_ГГГГММДДЧЧМИСС_НННН'! %s",
                                              name, linkToDescription ) );
    }
  }

  @Override
  public void validatingPack(String fileName, byte[] pack, UserCertificate userCertificate) throws FlkExeption {
    // Collects the messages of the checks that do not stop processing, so that one exception can
    // report them together.
    List<String> errors = new ArrayList<> ( );
    try {
      if (!fileName.toUpperCase ( ).matches ( FILE_NAME_PATTERN )) {
        errors.add ( String.format ( "Имя файла [%s] не соответствует маске 'DУУУУУУУУУ_ГГГГ_Т_ПППП_ГГГГММДДЧЧМИСС_НННН'! %s",
                                     fileName, linkToDescription ) );
      }

      // For a matching name, element 1 is the year and element 2 the type. For example,
      // D123456789_2024_1_0001_12345678901234.JSON gives 2024 and 1. A name with fewer elements
      // has only its mask error.
      String[] fileNameElements = fileName.split ( "_" );
      // The primary mapper is injected here, so content after the root JSON value makes parsing
      // fail while unknown properties are ignored.
      PckWrapper pckWrapper = objectMapper.readValue ( pack, PckWrapper.class );

      try {
        violationService.violation ( pckWrapper.getPckagent ( ) );
      } catch (ConstraintViolationException e) {
        // In each violation path "violation" is replaced by "$", so paths read like JSON paths.
        // Each message is both collected and logged.
        e.getConstraintViolations ( ).forEach ( violation -> {
          errors.add ( violation.getPropertyPath ( ).toString ( ).replace ( "violation", "$" ) + " " + violation.getMessage ( ) );
          log.error ( violation.getPropertyPath ( ).toString ( ).replace ( "violation", "$" ) + " " + violation.getMessage ( ) );
        } );
        // Bean-validation failures end the check here, together with any mask error already
        // collected. The year, type, size and schema checks do not run.
        throw new FlkExeption ( errors );
      }

      // The bytes are parsed a second time as a tree, which the later checks read by field name.
      JsonNode pckNode = objectMapper.readTree ( pack );

      String ngod = pckNode.get ( "pckagent" ).get ( "pckagentinfo" ).get ( "ngod" ).asText ( );
      String ntype = pckNode.get ( "pckagent" ).get ( "pckagentinfo" ).get ( "ntype" ).asText ( );

      // Year and type are compared as text, so "2024" in the name matches an ngod of 2024, but a
      // leading zero on only one side would not.
      if (fileNameElements.length > 2 && !fileNameElements[1].equals ( ngod )) {
        errors.add ( String.format ( "Год [%s] в наименовании файла не совпадает с [%s] в файле", fileNameElements[1], ngod ) );
      }

      if (fileNameElements.length > 2 && !fileNameElements[2].equals ( ntype )) {
        errors.add ( String.format ( "Версия [%s] в наименовании файла отличается от версии [%s] в файле", fileNameElements[2], ntype ) );
      }

      // колличество строк в файле не должно превышать константу MAX_ROW
      int docagentSize = pckNode.get ( "pckagent" ).findValue ( "docagent" ).size ( );
      log.debug ( "колличество справок docagent: {}", docagentSize );
      // findValue returns the first field named docagent anywhere under pckagent, and size counts
      // its elements. With the default limit, a file with 201 entries gets an error and one with
      // 200 does not.
      if (MAX_ROW < docagentSize) {
        errors.add ( String.format ( "Файл содержит %s справок. Максимум: %s", docagentSize, MAX_ROW ) );
      }

      // валидация по  json схеме
      List<JsonValidationError> jsonValidationErrors = jsonSchemaValidator.validateJson ( pckNode.toString ( ) );
      // Schema errors do not stop the check; each one is logged and added as a single joined
      // message.
      for (JsonValidationError jsonValidationError : jsonValidationErrors) {
        log.error ( "{}", jsonValidationError );
        String message = getValidationMessage ( jsonValidationError );
        log.error ( "validationMessage: {}", message );
        errors.add ( message );
      }

    } catch (IOException e) {
      // Jackson parse failures are IOExceptions, so malformed JSON in either read ends here with
      // one format message, and the messages collected so far are dropped.
      log.error ( "Error JSON file! " + fileName, e );

      throw new FlkExeption ( "Файл [" + fileName + "] не соответствует формату JSON. Стандарт ECMA-262." );
    }

    // An empty list means every check passed, and the method returns normally.
    if (!errors.isEmpty ( )) {
      throw new FlkExeption ( errors );
    }
  }

  /**
   * Joins the error's domain, message and description into one line with "; " through
   * CommonUtils.joinNonBlank.
   */
  private String getValidationMessage(JsonValidationError error) {
    return CommonUtils.joinNonBlank ( "; ", error.getDomain ( ), error.getMessage ( ), error.getDescription ( ) );
  }
}

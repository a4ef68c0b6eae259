/*
 * Does the host application's part and no more: loads the settings into Holders, boots GORM,
 * creates the project's classes as Grails would and runs each job on the input it is given.
 * main runs every job on a short sample and prints what came back.
 */
package org.valdano.warehouse.example

import grails.config.Config
import grails.core.DefaultGrailsApplication
import grails.core.GrailsApplication
import grails.databinding.SimpleDataBinder
import grails.databinding.SimpleMapDataBindingSource
import grails.databinding.converters.ValueConverter
import grails.util.Holders
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.grails.config.PropertySourcesConfig
import org.grails.core.cfg.GroovyConfigPropertySourceLoader
import org.grails.core.gsp.DefaultGrailsTagLibClass
import org.grails.encoder.impl.HTMLCodecFactory
import org.grails.encoder.impl.StandaloneCodecLookup
import org.grails.gsp.GroovyPage
import org.grails.gsp.GroovyPagesTemplateEngine
import org.grails.gsp.io.GroovyPageCompiledScriptSource
import org.grails.orm.hibernate.HibernateDatastore
import org.grails.plugins.codecs.RawCodec
import org.grails.plugins.web.taglib.GspTagLib
import org.grails.taglib.TagLibraryLookup
import org.grails.web.servlet.mvc.GrailsWebRequest
import org.grails.web.util.GrailsApplicationAttributes
import org.springframework.beans.factory.support.RootBeanDefinition
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider
import org.springframework.context.support.GenericApplicationContext
import org.springframework.core.env.MapPropertySource
import org.springframework.core.env.MutablePropertySources
import org.springframework.core.io.ClassPathResource
import org.springframework.core.type.filter.AssignableTypeFilter
import org.springframework.mock.web.MockHttpServletRequest
import org.springframework.mock.web.MockHttpServletResponse
import org.springframework.mock.web.MockServletContext
import org.springframework.web.context.request.RequestContextHolder
import org.valdano.warehouse.api.picking.DropPickTaskCommand
import org.valdano.warehouse.core.ConfigService
import org.valdano.warehouse.core.Location
import org.valdano.warehouse.core.Organization
import org.valdano.warehouse.core.Supplier
import org.valdano.warehouse.core.date.DateFieldType
import org.valdano.warehouse.exporter.BulkDataWriterFieldConfig
import org.valdano.warehouse.exporter.ExcelCellType
import org.valdano.warehouse.exporter.ExcelCellValue
import org.valdano.warehouse.exporter.ExcelSheetStyler
import org.valdano.warehouse.exporter.ExcelStyle
import org.valdano.warehouse.exporter.ExcelStyleConfig
import org.valdano.warehouse.exporter.ExcelStyleConfigResolver
import org.valdano.warehouse.reporting.Indicator
import org.valdano.warehouse.reporting.TransactionTypeDimension
import util.RedirectUtil

import javax.servlet.http.HttpServletRequest

import static org.springframework.beans.factory.config.AutowireCapableBeanFactory.AUTOWIRE_BY_NAME

class WarehouseExample {

    /** Loads grails-app/conf/application.groovy, with the given overrides on top, into Holders. */
    static Config loadSettings(Map<String, Object> overrides = [:]) {
        // The overrides are added first and the file's sources after them, so under Spring's
        // ordering an override wins over the same key in application.groovy. The map is empty when
        // no overrides are given.
        MutablePropertySources sources = new MutablePropertySources()
        sources.addFirst(new MapPropertySource('overrides', overrides))
        // The loader may return several property sources for the one file, and each is appended in
        // the order given. Appending keeps them below the overrides.
        new GroovyConfigPropertySourceLoader().load('application', new ClassPathResource('application.groovy')).each {
            sources.addLast(it)
        }
        Config config = new PropertySourcesConfig(sources)
        // Holders.config is global, so this replaces the settings for every later caller.
        // startDatastore and ConfigService both read Holders.config, so this must run before the
        // datastore or a style resolver is created.
        Holders.setConfig(config)
        return config
    }

    /** Boots GORM on the settings' data source over the domain classes. */
    static HibernateDatastore startDatastore() {
        // Only these five classes are mapped. The data source comes from the dataSource block of
        // the settings, which is an in-memory H2 database created and dropped with the datastore.
        return new HibernateDatastore(Holders.config, Organization, Supplier, Location, Indicator, TransactionTypeDimension)
    }

    /** Saves an organization and the suppliers linked to it; returns each supplier's name before saving and the suppliers read back. */
    static Map saveSuppliers(List<Map> suppliers) {
        // This holds each supplier's toString() taken before save, while the supplier has no id
        // yet. The spec compares this text with the form it takes after saving.
        List<String> unsaved = []
        // The organization and all of its suppliers are saved in one transaction, and
        // withTransaction returns the closure's last value, here the saved organization. Because
        // of failOnError, an invalid organization or supplier throws, and the exception ends the
        // transaction.
        Organization organization = Organization.withTransaction {
            Organization saved = new Organization().save(failOnError: true)
            suppliers.each { Map properties ->
                Supplier supplier = new Supplier(properties + [organization: saved])
                unsaved << supplier.toString()
                supplier.save(failOnError: true)
            }
            saved
        }
        // The query runs in a separate session, so the suppliers are loaded from the database
        // rather than taken from the session that saved them.
        List<Supplier> readBack = Supplier.withNewSession { Supplier.findAllByOrganization(organization) }
        return [organization: organization, unsaved: unsaved, suppliers: readBack]
    }

    /** Saves an indicator when it validates; returns it, with its errors when it was refused. */
    static Indicator saveIndicator(Map properties) {
        // There is no failOnError here, so a refused indicator does not throw. save then returns
        // null and leaves its errors on the instance, which is why the closure returns the
        // indicator and not the result of save.
        return Indicator.withTransaction {
            Indicator indicator = new Indicator(properties)
            // flush sends the insert within this transaction, so a row that is accepted is written
            // before the method returns.
            indicator.save(flush: true)
            indicator
        }
    }

    /** Saves transaction type dimensions and finds one again by its transaction code. */
    static Map saveDimensions(List<Map> rows, String transactionCode) {
        List<TransactionTypeDimension> saved = TransactionTypeDimension.withTransaction {
            // Each row is saved and flushed before the next one, so the rows are inserted in list
            // order. collect keeps the saved instances in that same order.
            rows.collect { new TransactionTypeDimension(it).save(failOnError: true, flush: true) }
        }
        // The lookup uses a new session so it reads from the database. It gives null when no row
        // has the code, and one of the matches when several do.
        TransactionTypeDimension found = TransactionTypeDimension.withNewSession {
            TransactionTypeDimension.findByTransactionCode(transactionCode)
        }
        return [saved: saved, found: found]
    }

    static Location saveLocation() {
        // The location has no properties of its own and gets its id from the uuid generator when
        // it is saved.
        return Location.withTransaction { new Location().save(failOnError: true) }
    }

    /** Binds request values to a drop pick task command as a controller would; returns its field errors' codes. */
    static Map<String, String> validateDropRequest(Map<String, Object> params) {
        DropPickTaskCommand command = new DropPickTaskCommand()
        SimpleDataBinder binder = new SimpleDataBinder()
        // The converter turns a String value bound to a Location property into the Location with
        // that id, loaded in a new session. An unknown id gives null, so the command's facility
        // check still applies.
        binder.registerConverter([
                canConvert   : { it instanceof String },
                convert      : { String id -> Location.withNewSession { Location.get(id) } },
                getTargetType: { Location }] as ValueConverter)
        // The binder writes only the keys present in params. Properties that are not given keep
        // their defaults.
        binder.bind(command, new SimpleMapDataBindingSource(params))
        command.validate()
        // The result maps each failing field to its error code. When one field has several errors,
        // the last one wins.
        return command.errors.fieldErrors.collectEntries { [(it.field): it.code] }
    }

    /** Stands in for a Grails controller: its request, and redirect(Map) recording where it was sent. */
    static class RedirectingController {
        HttpServletRequest request
        Map redirectArguments

        void redirect(Map arguments) {
            redirectArguments = arguments
        }
    }

    /** Lets RedirectUtil redirect after an action; returns the arguments of the redirect. */
    static Map redirectAfterAction(HttpServletRequest request, Map context) {
        RedirectingController controller = new RedirectingController(request: request)
        RedirectUtil.redirect(controller, context)
        return controller.redirectArguments
    }

    /** Creates the style resolver and the configuration service it needs, as Spring would. */
    static ExcelStyleConfigResolver createStyleResolver() {
        // Every call builds a new context, and so a new resolver. A resolver created after
        // loadSettings sees the settings current at that time.
        return new AnnotationConfigApplicationContext(ConfigService, ExcelStyleConfigResolver).getBean(ExcelStyleConfigResolver)
    }

    /** Settings key of a style option override. */
    static String overrideKey(ExcelStyle style, String option) {
        // For PLAIN and boldHeader this gives the resolver's prefix followed by .PLAIN.boldHeader.
        return "${ExcelStyleConfigResolver.OVERRIDE_PROPERTY_PREFIX}.${style.name()}.${option}"
    }

    /** Writes the header (when given) and rows to an .xlsx file, styled as the config says. */
    static File writeStyledSheet(ExcelStyleConfig config, List<String> header, List<BulkDataWriterFieldConfig> fields,
                                 List<List<ExcelCellValue>> rows, File file) {
        Workbook workbook = new XSSFWorkbook()
        Sheet sheet = workbook.createSheet('export')
        // The styler is told the column count up front. It is given every header and data cell as
        // that cell is written, and finish is called last.
        ExcelSheetStyler styler = new ExcelSheetStyler(sheet, fields.size(), config)
        fields.eachWithIndex { BulkDataWriterFieldConfig field, int column ->
            styler.initColumn(column, field, rows ? rows[0][column] : new ExcelCellValue(type: ExcelCellType.BLANK))
        }
        // A null or empty header writes no header row, and the data then starts at row 0.
        if (header) {
            Row row = sheet.createRow(0)
            header.eachWithIndex { String text, int column ->
                Cell cell = row.createCell(column)
                cell.setCellValue(text)
                styler.styleHeaderCell(cell, text)
            }
        }
        rows.each { List<ExcelCellValue> values ->
            Row row = sheet.createRow(sheet.physicalNumberOfRows)
            values.eachWithIndex { ExcelCellValue value, int column ->
                Cell cell = row.createCell(column)
                // A TEXT value is written as a string and a DATE or DATE_TIME value as a Date. A
                // BLANK cell gets no value but is still created and styled below.
                if (value.type == ExcelCellType.TEXT) {
                    cell.setCellValue(value.value as String)
                } else if (value.type != ExcelCellType.BLANK) {
                    cell.setCellValue(value.value as Date)
                }
                styler.styleDataCell(cell, value)
            }
        }
        // header as boolean is true only for a non-empty header. This tells finish whether row 0
        // is a header row, which the spec ties to the freeze pane and the filter.
        styler.finish(header as boolean)
        // withOutputStream closes the file stream. The workbook is closed only after it has been
        // written.
        file.withOutputStream { workbook.write(it) }
        workbook.close()
        return file
    }

    /** Renders the precompiled stockout history page with the model, for a request under the context path. */
    static String renderStockoutHistory(Map model, String contextPath) {
        GenericApplicationContext context = new GenericApplicationContext()
        // The tag library is autowired by name and is not a lazy bean. It is registered before
        // refresh so the context creates it along with the codec lookup.
        context.registerBeanDefinition(GspTagLib.name, new RootBeanDefinition(GspTagLib, AUTOWIRE_BY_NAME, false))
        // The codecs a page's expressions are encoded with, such as html, and that raw() turns off
        RootBeanDefinition codecLookup = new RootBeanDefinition(StandaloneCodecLookup)
        codecLookup.propertyValues.add('codecFactoryClasses', [HTMLCodecFactory, RawCodec])
        context.registerBeanDefinition('codecLookup', codecLookup)
        // The application object is registered as a ready singleton under the Grails application
        // id. It shares this context and the current Holders settings.
        context.beanFactory.registerSingleton(GrailsApplication.APPLICATION_ID,
                new DefaultGrailsApplication(mainContext: context, config: Holders.config))
        // The context must be refreshed before the tag lookup and the template engine are given
        // it.
        context.refresh()
        TagLibraryLookup tagLibraryLookup = new TagLibraryLookup(applicationContext: context)
        tagLibraryLookup.registerTagLib(new DefaultGrailsTagLibClass(GspTagLib))
        GroovyPagesTemplateEngine engine = new GroovyPagesTemplateEngine(tagLibraryLookup: tagLibraryLookup, applicationContext: context)
        engine.afterPropertiesSet()

        // The page is found by its type, in the package the precompiled pages are kept in
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false)
        scanner.addIncludeFilter(new AssignableTypeFilter(GroovyPage))
        // The scan covers the package named unnamed and keeps types assignable to GroovyPage.
        // first() throws when none is found, and when several are found it takes whichever the
        // scan lists first.
        Class page = Class.forName(scanner.findCandidateComponents('unnamed').first().beanClassName)
        // An instance is created only to read the page's file name, which then serves as the
        // template's uri.
        String uri = (page.newInstance() as GroovyPage).getGroovyPageFileName()

        MockServletContext servletContext = new MockServletContext()
        // Grails looks up the application context through this servlet context attribute.
        servletContext.setAttribute(GrailsApplicationAttributes.APPLICATION_CONTEXT, context)
        MockHttpServletRequest request = new MockHttpServletRequest(servletContext)
        request.contextPath = contextPath
        // Binding the web request to the thread gives the page and its tags a request to work
        // with, and that request carries the context path used when rendering.
        RequestContextHolder.setRequestAttributes(new GrailsWebRequest(request, new MockHttpServletResponse(), servletContext))
        try {
            StringWriter html = new StringWriter()
            engine.createTemplate(new GroovyPageCompiledScriptSource(uri, uri, page)).make(model).writeTo(html)
            return html.toString()
        } finally {
            RequestContextHolder.resetRequestAttributes()
        }
    }

    static void main(String[] args) {
        loadSettings()
        HibernateDatastore datastore = startDatastore()

        Map suppliers = saveSuppliers([[name: 'North', pendingShipmentsCount: 2, pendingOrdersCount: 1],
                                       [name: 'South', pendingShipmentsCount: 0, pendingOrdersCount: 3]])
        println "Suppliers before saving: ${suppliers.unsaved}"
        suppliers.suppliers.each { Supplier supplier ->
            println "Supplier ${supplier.name}: ${supplier}, organizationId ${supplier.organizationId}"
        }

        Indicator indicator = saveIndicator(name: 'Fill rate', description: 'Lines filled', expression: 'filled / ordered')
        println "Indicator ${indicator.id} created ${indicator.dateCreated}, updated ${indicator.lastUpdated}"
        // The expression is null here. The persistence spec expects this save to be refused with a
        // nullable error on expression and nothing stored, so the count printed below includes
        // only the fill rate indicator.
        Indicator refused = saveIndicator(name: 'Empty', description: 'No expression', expression: null)
        println "Indicator without expression refused: ${refused.errors.fieldErrors*.field}, stored: ${Indicator.withNewSession { Indicator.count() }}"

        Map dimensions = saveDimensions([[transactionTypeId: 't1', transactionCode: 'DEBIT', transactionTypeName: 'Consumed'],
                                         [transactionTypeId: 't2', transactionCode: 'CREDIT', transactionTypeName: 'Received']], 'CREDIT')
        println "Dimension ids ${dimensions.saved*.id}, found by code CREDIT: ${dimensions.found.transactionTypeName}"

        Location facility = saveLocation()
        // facility is given as the id string, and the registered converter turns it back into the
        // saved Location.
        println "Drop request errors: ${validateDropRequest(facility: facility.id, stagingLocationId: 'stage-1', requisitionId: 'r-1')}"
        // The drop request spec gets the errors on facility, stagingLocationId and
        // outboundContainerId from these same keys less pickTaskIds, and counts an empty
        // pickTaskIds list as no scope.
        println "Drop request errors: ${validateDropRequest(stagingLocationId: '', pickTaskIds: [])}"

        MockHttpServletRequest request = new MockHttpServletRequest('POST', '/warehouse/supplier/save')
        request.contextPath = '/warehouse'
        // This host differs from the one in grails.serverURL only in letter case, and the path is
        // under the same context path.
        request.addHeader('Referer', 'http://LOCALHOST:8080/warehouse/supplier/list?max=10')
        println "Redirect with an application Referer: ${redirectAfterAction(request, [:])}"
        request = new MockHttpServletRequest('POST', '/warehouse/supplier/save')
        request.contextPath = '/warehouse'
        request.addHeader('Referer', 'https://example.org/warehouse/')
        println "Redirect with an outside Referer: ${redirectAfterAction(request, [product: [id: 'p1']])}"

        // The drop request spec expects a null style to resolve to PLAIN's own default config.
        ExcelStyleConfig plain = createStyleResolver().getConfig(null)
        println "PLAIN style: ${plain}"
        // This replaces the settings in Holders. The values are strings, and bandingColor names an
        // IndexedColors constant.
        loadSettings([(overrideKey(ExcelStyle.PLAIN, 'boldHeader')): 'true', (overrideKey(ExcelStyle.PLAIN, 'borders')): 'true',
                      (overrideKey(ExcelStyle.PLAIN, 'frozenHeader')): 'true', (overrideKey(ExcelStyle.PLAIN, 'filterableHeader')): 'true',
                      (overrideKey(ExcelStyle.PLAIN, 'banding')): 'true', (overrideKey(ExcelStyle.PLAIN, 'fitToContent')): 'true',
                      (overrideKey(ExcelStyle.PLAIN, 'bandingColor')): 'LIGHT_YELLOW'])
        // A new resolver is created here because the spec shows that a resolver keeps the config
        // it first resolved.
        ExcelStyleConfig styled = createStyleResolver().getConfig(ExcelStyle.PLAIN)
        println "PLAIN style with overrides: ${styled}"
        // The second row's text is the 14-character phrase repeated 8 times, which is 112
        // characters, long enough to exercise capping and wrapping.
        File file = writeStyledSheet(styled, ['Product', 'Received', 'Expires'],
                [new BulkDataWriterFieldConfig(), new BulkDataWriterFieldConfig(dateFieldType: DateFieldType.INSTANT),
                 new BulkDataWriterFieldConfig(dateFieldType: DateFieldType.LOCAL_DATE)],
                [[new ExcelCellValue(type: ExcelCellType.TEXT, value: 'Gauze'), new ExcelCellValue(type: ExcelCellType.DATE_TIME, value: new Date()),
                  new ExcelCellValue(type: ExcelCellType.BLANK)],
                 [new ExcelCellValue(type: ExcelCellType.TEXT, value: 'Syringe, 5 ml ' * 8), new ExcelCellValue(type: ExcelCellType.BLANK),
                  new ExcelCellValue(type: ExcelCellType.DATE, value: new Date())]],
                new File('target/example-export.xlsx'))
        println "Styled sheet written to ${file.path}"

        Date start = Date.parse('yyyy-MM-dd', '2026-06-01')
        println renderStockoutHistory([
                history  : [startDate: start, endDate: start + 179, inventoryLevel: [min: 10],
                            summary  : [daysWithData: 180, outOfStockNow: true, outOfStockSince: start + 170, quantityOnHand: 0,
                                        stockoutDays: 14, availability: 92, episodes: 2, longestEpisode: 10,
                                        averageDaysToRestock: 10, lowStockDays: 30],
                            episodes : [[onOrBefore: true, start: start, end: start + 9, days: 10,
                                         startTransaction: [id: 't1', number: 'T-1', type: 'Consumed', quantityChange: -5],
                                         endTransaction: [id: 't2', number: 'T-2', type: 'Received', quantityChange: 50]],
                                        [start: start + 170, ongoing: true, days: 10,
                                         startTransaction: [id: 't3', number: 'T-3', type: 'Consumed', quantityChange: -45]]]],
                days     : 180,
                chartJson: '{"series": [], "options": {}}',
                product  : [id: 'p1']], '/warehouse')

        // Closing the datastore ends GORM's use of the in-memory database that it created.
        datastore.close()
    }
}

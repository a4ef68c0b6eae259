/*
 * Renders a product's stockout history panel as HTML: period links, the date range, a summary of
 * stock figures, a table of stockout episodes, and scripts that load Flot and embed chart data.
 * Values come from the page variables history, days, chartJson and product. The g:set call stores
 * history.summary as the page variable summary, which the later lines then read.
 */
package unnamed

import org.grails.gsp.GroovyPage

class gsp_openboxes_inventoryItem_showStockoutHistory_gsp extends GroovyPage {
    @Override
    String getGroovyPageFileName() { '/WEB-INF/grails-app/views/inventoryItem/_showStockoutHistory.gsp' }
    @Override
    protected void init() { jspTags = JSP_TAGS }
    @Override
    def run() {
        Writer out = getOut()
        Writer expressionOut = getExpressionOut()
        registerSitemeshPreprocessMode()
 printHtmlPart(0)
 invokeTag('message','g',45,['code':("stockCard.stockoutHistory.label"),'default':("Stockout History")],-1)
printHtmlPart(1)
  // Each period is printed twice around static parts, and only the period equal to days gets
  // 'active'; for example, days of 180 marks the second link.
  for (period in [90,180,365,730]) {
printHtmlPart(2)
expressionOut.print(period)
printHtmlPart(3)
expressionOut.print(period == days ? 'active' : '')
printHtmlPart(4)
expressionOut.print(period)
printHtmlPart(5)
}
printHtmlPart(6)
 invokeTag('formatDate','g',55,['date':(history.startDate),'format':("dd MMM yyyy")],-1)
printHtmlPart(7)
 invokeTag('formatDate','g',57,['date':(history.endDate),  'format':("dd MMM yyyy")],-1)
printHtmlPart(8)
 invokeTag('set','g',58,['var':("summary"),'value':(history.summary)],-1)
printHtmlPart(9)
 // Groovy truth applies here, so a null or zero daysWithData adds the extra notice part.
 if( ! summary.daysWithData) { 
printHtmlPart(10)
}
printHtmlPart(11)
 expressionOut.print(summary.outOfStockNow ? 'so-alert' : '') 
printHtmlPart(12)
 // Out of stock takes priority. Otherwise any non-null quantityOnHand, including zero, reads In
 // stock, and a null quantity shows a dash.
 expressionOut.print(summary.outOfStockNow ? 'Out of stock' : (summary.quantityOnHand != null ? 'In stock' : "–")) 
printHtmlPart(13)
 // The status detail shows, in order of preference, the out-of-stock-since date, the days since
 // the last stockout, or a fixed fallback part.
 if(summary.outOfStockNow) { 
printHtmlPart(14)
 invokeTag('formatDate','g',71,['date':(summary.outOfStockSince),'format':("dd MMM yyyy")],-1)
 } else if(summary.daysSinceLastStockout != null) { 
 expressionOut.print(summary.daysSinceLastStockout) 
printHtmlPart(15)
 } else { 
printHtmlPart(16)
 } 
printHtmlPart(17)
 expressionOut.print(summary.stockoutDays ? 'so-alert' : '') 
printHtmlPart(12)
expressionOut.print(summary.stockoutDays)
printHtmlPart(18)
// A non-null availability gets a percent sign, so 97 prints as 97% and 0 as 0%, while null prints
// a dash.
expressionOut.print(summary.availability != null ? summary.availability + '%' : '–')
printHtmlPart(19)
expressionOut.print(summary.episodes)
printHtmlPart(20)
expressionOut.print(summary.longestEpisode)
printHtmlPart(21)
expressionOut.print(summary.averageDaysToRestock != null ? summary.averageDaysToRestock : '–')
printHtmlPart(22)
expressionOut.print(summary.lowStockDays)
printHtmlPart(23)
expressionOut.print(history.inventoryLevel.min ? '' : ' (no minimum set)')
printHtmlPart(24)
expressionOut.print(history.episodes.size())
printHtmlPart(25)
 invokeTag('formatDate','g',113,['date':(history.startDate),'format':("dd MMM yyyy")],-1)
printHtmlPart(26)
  // ei alternates the row classes, starting from zero, so the first row is even and the second is
  // odd.
  int ei = 0; for (episode in history.episodes) { 
printHtmlPart(27)
expressionOut.print(ei++ % 2 ? 'odd' : 'even')
printHtmlPart(28)
 if(episode.onOrBefore) { 
printHtmlPart(29)
}
printHtmlPart(30)
 invokeTag('formatDate','g',164,['date':(episode.start),'format':("dd MMM yyyy")],-1)
printHtmlPart(31)
 if (episode.ongoing) { 
printHtmlPart(32)
} else { 
 // Groovy Date plus one adds a day, so a stored end of 3 Mar is shown as 4 Mar, the day after the
 // episode's last day.
 invokeTag('formatDate','g',168,['date':(episode.end + 1),'format':("dd MMM yyyy")],-1)
 } 
printHtmlPart(33)
expressionOut.print(episode.days)
// A plus sign marks the day count as a lower bound when the episode began on or before the window
// start or is still ongoing.
expressionOut.print(episode.onOrBefore || episode.ongoing ? '+' : '')
printHtmlPart(34)
 if (episode.startTransaction) { 
printHtmlPart(35)
 // Body 3 becomes the text of the g:link below. It uses the transaction number, or falls back to
 // the type when the number is null or empty.
 createTagBody(3, {->
printHtmlPart(36)
expressionOut.print(episode.startTransaction.number ?: episode.startTransaction.type)
printHtmlPart(35)
})
 invokeTag('link','g',175,['controller':("inventory"),'action':("showTransaction"),'id':(episode.startTransaction.id)],3)
printHtmlPart(35)
expressionOut.print(episode.startTransaction.type)
printHtmlPart(37)
expressionOut.print(episode.startTransaction.quantityChange)
printHtmlPart(38)
 } else { 
printHtmlPart(39)
 } 
printHtmlPart(31)
 if (episode.endTransaction) { 
printHtmlPart(35)
 createTagBody(3, {->
printHtmlPart(36)
expressionOut.print(episode.endTransaction.number ?: episode.endTransaction.type)
printHtmlPart(35)
})
 invokeTag('link','g',184,['controller':("inventory"),'action':("showTransaction"),'id':(episode.endTransaction.id)],3)
printHtmlPart(35)
expressionOut.print(episode.endTransaction.type)
printHtmlPart(40)
expressionOut.print(episode.endTransaction.quantityChange)
printHtmlPart(38)
 } else { 
printHtmlPart(39)
 } 
printHtmlPart(41)
 } 
printHtmlPart(42)
 // A null or empty episodes list adds the no-episodes part after the table.
 if(!history.episodes) { 
printHtmlPart(43)
}
printHtmlPart(44)
expressionOut.print(resource(dir: 'js/flot/', file: 'jquery.flot.js'))
printHtmlPart(45)
expressionOut.print(resource(dir: 'js/flot/', file: 'jquery.flot.time.js'))
printHtmlPart(45)
expressionOut.print(resource(dir: 'js/flot/', file: 'jquery.flot.resize.js'))
printHtmlPart(46)
// raw bypasses the html expression codec, so chartJson is written unescaped into the script.
expressionOut.print(raw(chartJson))
printHtmlPart(47)
expressionOut.print(request.contextPath)
printHtmlPart(48)
expressionOut.print(product.id)
printHtmlPart(49)
    }
    /**
     * The GroovyPage runtime reads these constants; EXPRESSION_CODEC html is what escapes values
     * printed through expressionOut.
     */
    public static final Map JSP_TAGS = new HashMap()
    public static final String CONTENT_TYPE = 'text/html;charset=UTF-8'
    public static final long LAST_MODIFIED = 1794418165092L
    public static final String EXPRESSION_CODEC = 'html'
    public static final String STATIC_CODEC = 'none'
    public static final String OUT_CODEC = 'none'
    public static final String TAGLIB_CODEC = 'none'
}

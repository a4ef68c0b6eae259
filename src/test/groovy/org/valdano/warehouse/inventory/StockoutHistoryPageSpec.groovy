/*
 * Checks the HTML that WarehouseExample.renderStockoutHistory produces by searching it for
 * expected fragments. A shared builder supplies a 180-day period with default summary figures, and
 * each feature overrides some of them. The first feature renders two episodes and checks the
 * period tabs, dates, summary cells, row striping, transaction links, escaping and the embedded
 * chart script. The second checks empty and null summary values.
 */
package org.valdano.warehouse.inventory

import org.valdano.warehouse.example.WarehouseExample
import spock.lang.Specification

class StockoutHistoryPageSpec extends Specification {

    static final Date START = Date.parse('yyyy-MM-dd', '2026-06-01')

    /**
     * Caller keys win over the defaults because Groovy's map plus lets the right operand replace
     * equal keys, and the summary's episode count always equals the list's size.
     */
    static Map model(Map summary, List episodes) {
        return [history  : [startDate: START, endDate: START + 179, inventoryLevel: [min: 10], episodes: episodes,
                            summary  : [daysWithData: 180, stockoutDays: 14, availability: 92, episodes: episodes.size(),
                                        longestEpisode: 10, averageDaysToRestock: 5, lowStockDays: 30] + summary],
                days     : 180,
                chartJson: '{"series": [{"data": [[1, 0]]}]}',
                product  : [id: 'p1']]
    }

    def "the stockout history renders the period, summary and episodes"() {
        // The first episode is flagged onOrBefore and closed by a receipt, while the second is
        // ongoing with no end. The first start transaction's type holds angle brackets to test
        // escaping.
        given:
        List episodes = [[onOrBefore: true, start: START, end: START + 9, days: 10,
                          startTransaction: [id: 't1', number: 'T-1', type: '<Consumed>', quantityChange: -5],
                          endTransaction: [id: 't2', number: 'T-2', type: 'Received', quantityChange: 50]],
                         [start: START + 170, ongoing: true, days: 10,
                          startTransaction: [id: 't3', number: 'T-3', type: 'Consumed', quantityChange: -45]]]

        when:
        String html = WarehouseExample.renderStockoutHistory(
                model([outOfStockNow: true, outOfStockSince: START + 170, quantityOnHand: 0], episodes), '/warehouse')

        then:
        html.contains('data-days="180" class="period active"')
        html.contains('data-days="90" class="period "')
        // Counting 1 Jun as day 0, START + 179 is 27 Nov 2026 and START + 170 is 18 Nov 2026.
        html.contains('01 Jun 2026 &ndash; 27 Nov 2026')
        html.contains('<td class="so-alert">Out of stock<br/>')
        html.contains('since 18 Nov 2026')
        html.contains('<td class="so-alert">14</td>')
        html.contains('<td>92%</td>')
        html.contains('<tr class="even">') && html.contains('<tr class="odd">')
        // The episode's end is START + 9, which is 10 Jun, yet the expected end cell reads 11 Jun,
        // the day after.
        html.contains('&le;</span> 01 Jun 2026</td>\n                <td>11 Jun 2026</td>')
        html.contains('<em>ongoing</em></td>\n                <td class="days">10+</td>')
        // Each link is the context path followed by inventory/showTransaction and the transaction
        // id.
        ['t1', 't2', 't3'].every { html.contains("<a href=\"/warehouse/inventory/showTransaction/${it}\">") }
        html.contains('&lt;Consumed&gt;')
        // The chart JSON must appear exactly as given, not HTML-escaped.
        html.contains('var stockoutChartData = {"series": [{"data": [[1, 0]]}]};')
        html.contains("load('/warehouse/inventoryItem/showStockoutHistory/p1?days=")
        !html.contains('No stockout episodes')
    }

    def "summary #summary shows #shown"() {
        when:
        String html = WarehouseExample.renderStockoutHistory(model(summary, []), '')

        then:
        shown.every { html.contains(it) }

        where:
        summary                                                            | shown
        // A summary with no data days and five on hand must show the empty-data, no-episode and
        // in-stock texts.
        [daysWithData: 0, quantityOnHand: 5]                               | ['No inventory data in this period.', 'No stockout episodes in this period.',
                                                                              '">In stock<br/>', 'No stockout in this period']
        // A null quantity and a null availability each render as an en dash.
        [quantityOnHand: null, availability: null, daysSinceLastStockout: 3] | ['">–<br/>', '<td>–</td>', '3 days since the last stockout']
    }
}

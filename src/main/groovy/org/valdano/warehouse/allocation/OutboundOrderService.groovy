/*
 * Changes the quantity of an outbound order item that is being picked, picked or staged, and
 * brings its allocation and the order status into line. amend validates the request, then rewrites
 * the item's quantity fields and releases any picklist quantity above the new amount. It then sets
 * the backorder, allocates any shortfall through allocationService, refreshes shipment items and
 * recomputes the requisition status. The steps share state through the RequisitionItem and its
 * PicklistItems, with flushes in between so later lookups see earlier changes. Releasing must come
 * before allocating so that calculateQuantityAllocated reflects the reduced picklist.
 */
package org.valdano.warehouse.allocation

import grails.gorm.transactions.Transactional
import org.valdano.warehouse.api.PickTaskStatus
import org.valdano.warehouse.api.SuggestedItem
import org.valdano.warehouse.core.ReasonCode
import org.valdano.warehouse.inventory.ProductAvailabilityService
import org.valdano.warehouse.inventory.StockMovementService
import org.valdano.warehouse.picking.PickTaskService
import org.valdano.warehouse.picklist.PicklistItem
import org.valdano.warehouse.requisition.Requisition
import org.valdano.warehouse.requisition.RequisitionItem
import org.valdano.warehouse.requisition.RequisitionStatus
import org.valdano.warehouse.shipping.Shipment
import org.valdano.warehouse.shipping.ShipmentService

/**
 * Allocates (and reallocates) inventory for customer orders (outbound orders, represented by
 * {@linkplain Requisition}), delegates to the allocation subsystem to do the heavy lifting of deciding where
 * to get the available product for each item that needs allocating.
 */
@Transactional
class OutboundOrderService {

    // Order in which picklist items are released when an allocation is reduced
    private static final List<String> RELEASE_ORDER = PickTaskStatus.values()*.name()

    AllocationService allocationService
    PickTaskService pickTaskService
    StockMovementService stockMovementService
    ProductAvailabilityService productAvailabilityService
    ShipmentService shipmentService

    /**
     * Changes the quantity of an item on an outbound order that is being picked, picked or staged,
     * and adjusts its allocation accordingly.
     * @param quantity The new quantity required, excluding the canceled quantity.
     * @param crossDock Whether the quantity that cannot be allocated is backordered.
     *                  If null, the item stays backordered only if it currently is.
     * @return A map of requisitionStatus and quantityUnallocated.
     * @throws IllegalArgumentException the item does not belong to the requisition, or the quantity or reason code
     * do not make sense.
     * @throws IllegalStateException the order is not in a modifiable state, or the item has been revised or substituted.
     */
    Map amend(String requisitionId, String requisitionItemId, Integer quantity, String reasonCode, Boolean crossDock,
              List<AllocationSourceStrategy> strategies) {
        // The item may not exist; validate then throws because the requisition resolves to null.
        RequisitionItem requisitionItem = RequisitionItem.get(requisitionItemId)
        Requisition requisition = requisitionItem?.requisition
        validate(requisitionId, requisition, requisitionItem, quantity, reasonCode)
        // Compares against the current net quantity. For example, quantity 10 with 2 canceled is
        // 8, so asking for 8 changes nothing and only returns the current status and shortfall.
        if (quantity != (requisitionItem.quantity - (requisitionItem.quantityCanceled ?: 0))) {
            // An explicit crossDock wins; null keeps the item's current backorder state, read here
            // before the backorder fields are overwritten below.
            boolean isCrossDock = crossDock != null ? crossDock : requisitionItem.isBackordered()
            updateQuantity(requisitionItem, quantity, reasonCode)
            releaseExcessAllocation(requisitionItem, quantity)
            // Measured after the release but before new allocation. For example, new quantity 10
            // with 6 still allocated backorders 4; without cross-dock nothing is backordered.
            Integer quantityBackordered = isCrossDock
                    ? Math.max(0, quantity - requisitionItem.calculateQuantityAllocated())
                    : 0
            // A zero backorder is stored as null and clears the reason code.
            requisitionItem.quantityBackordered = quantityBackordered ?: null
            requisitionItem.backorderedReasonCode = quantityBackordered ? ReasonCode.BACKORDER.toString() : null
            allocateOutstanding(requisitionItem, strategies)
            requisitionItem.save(flush: true, failOnError: true)
            // Shipment items are refreshed only when the order already has a shipment.
            if (requisition.shipment) {
                stockMovementService.refreshShipmentItems(requisitionItem, requisition.shipment)
            }
            refreshStatus(requisition)
            requisition.save(flush: true, failOnError: true)
        }
        // quantityUnallocated is clamped so over-allocation reports 0 rather than a negative
        // number.
        [ requisitionStatus: requisition.status?.name(),
          quantityUnallocated: Math.max(0, requisitionItem.calculateQuantityRequired() - requisitionItem.calculateQuantityAllocated()) ]
    }

    private static void validate(String requisitionId, Requisition requisition, RequisitionItem requisitionItem,
                                 Integer quantity, String reasonCode) {
        // This also catches an item that belongs to a different order, and an unknown item id.
        if (!requisition || requisition.id != requisitionId) {
            throw new IllegalArgumentException("Item ${requisitionItem?.id} not found on outbound order ${requisitionId}")
        }
        if (quantity == null || quantity < 0) {
            throw new IllegalArgumentException("Quantity must be zero or greater")
        }
        if (!(requisition.status in [RequisitionStatus.PICKING, RequisitionStatus.PICKED, RequisitionStatus.STAGED])) {
            throw new IllegalStateException("Outbound order ${requisition.requestNumber} is ${requisition.status}, " +
                    "only an order being picked, picked or staged can be amended this way")
        }
        if (requisitionItem.modificationItem || requisitionItem.substitutionItems || requisitionItem.parentRequisitionItem) {
            throw new IllegalStateException("Item ${requisitionItem.product?.productCode} has been revised or substituted " +
                    "and cannot be amended")
        }
        // Compared against the gross quantity, not net of cancellations. For example, with
        // quantity 10 and 2 canceled, a new quantity of 9 still needs a reason code.
        if (quantity < requisitionItem.quantity && !reasonCode) {
            throw new IllegalArgumentException("A reason code is required to decrease the quantity")
        }
    }

    /**
     * Quantity only ever grows here; a decrease is recorded as canceled. For example, 10 to 6
     * keeps quantity 10 with 4 canceled and 6 approved, while 10 to 12 sets quantity 12 and clears
     * the cancellation.
     */
    private static void updateQuantity(RequisitionItem requisitionItem, Integer quantity, String reasonCode) {
        if (quantity > requisitionItem.quantity) {
            requisitionItem.quantity = quantity
        }
        requisitionItem.quantityCanceled = (requisitionItem.quantity - quantity) ?: null
        requisitionItem.cancelReasonCode = requisitionItem.quantityCanceled ? reasonCode : null
        requisitionItem.quantityApproved = quantity
    }

    // Releases allocated quantity above the new quantity, unpicked quantity before picked quantity
    private void releaseExcessAllocation(RequisitionItem requisitionItem, Integer quantity) {
        // For example, 10 allocated with a new quantity of 6 gives an excess of 4 to release.
        Integer excess = requisitionItem.calculateQuantityAllocated() - quantity
        if (excess <= 0) {
            return
        }
        // Items are visited in the declaration order of PickTaskStatus; a status that is not among
        // its names sorts first with index -1.
        for (PicklistItem picklistItem in
            PicklistItem.findAllByRequisitionItem(requisitionItem).sort { RELEASE_ORDER.indexOf(it.status) }) {
            // Unpicked quantity is taken first, then picked quantity. For example, with an excess
            // of 4, 3 remaining and 5 picked, this takes 3 unpicked and 1 picked.
            Integer unpicked = Math.min(excess, picklistItem.quantityRemaining)
            Integer picked = Math.min(excess - unpicked, picklistItem.quantityPicked ?: 0)
            if (!unpicked && !picked) {
                continue
            }
            excess -= unpicked + picked
            picklistItem.disableRefresh = true
            // Continuing the example, quantity 8 drops to 5; the picked reduction then leaves 4
            // picked, and quantity is set to that 4.
            picklistItem.quantity -= unpicked
            if (picked) {
                picklistItem.quantityPicked -= picked
                picklistItem.quantity = picklistItem.quantityPicked
                picklistItem.reasonCode = null
            }
            // An emptied item is unlinked from both the picklist and the requisition item before
            // deletion, so neither collection keeps a deleted row.
            if (!picklistItem.quantity) {
                picklistItem.picklist?.removeFromPicklistItems(picklistItem)
                requisitionItem.removeFromPicklistItems(picklistItem)
                picklistItem.delete()
            } else if (picklistItem.status == PickTaskStatus.PICKING.name() && !picklistItem.quantityRemaining) {
                picklistItem.status = PickTaskStatus.PICKED.name()
            }
        }
        // Flushes before the availability refresh so the released quantity is counted for this
        // product at the order's origin.
        requisitionItem.save(flush: true)
        productAvailabilityService.refreshProductsAvailability(requisitionItem.requisition.origin?.id,
                [requisitionItem.product?.id], false)
    }

    /**
     * Requests only the shortfall between required and allocated quantity; keepExistingAllocation
     * preserves the picklist items already in place.
     */
    private void allocateOutstanding(RequisitionItem requisitionItem, List<AllocationSourceStrategy> strategies) {
        Integer quantityOutstanding = requisitionItem.calculateQuantityRequired() - requisitionItem.calculateQuantityAllocated()
        if (quantityOutstanding <= 0) {
            return
        }
        AllocationResult result = allocationService.allocate(new AllocationRequest(
                quantityRequired: quantityOutstanding,
                requisitionItem: requisitionItem,
                allocationMode: AllocationMode.AUTO,
                allocationStrategies: strategies,
                keepExistingAllocation: true), false)
        List picklistItems = PicklistItem.findAllByRequisitionItem(requisitionItem)
        // Each suggestion is merged into a matching pending, unpicked picklist item by raising its
        // quantity. Any other suggestion becomes a new picklist item.
        for (SuggestedItem suggestedItem in result.suggestedItems) {
            // Adds to a pending, unpicked picklist item from the same lot and bin if there is one
            PicklistItem pendingItem = picklistItems.find {
                (it.status ?: PickTaskStatus.PENDING.name()) == PickTaskStatus.PENDING.name() &&
                        !it.quantityPicked &&
                        it.inventoryItem?.id == suggestedItem.inventoryItem?.id &&
                        it.binLocation?.id == suggestedItem.binLocation?.id
            }
            if (pendingItem) {
                stockMovementService.createOrUpdatePicklistItem(requisitionItem, pendingItem,
                        pendingItem.inventoryItem, pendingItem.binLocation, 0, null,
                        pendingItem.comment, true, pendingItem.quantity + suggestedItem.quantityPicked.intValue())
            } else {
                stockMovementService.allocateSuggestedItems(requisitionItem, [suggestedItem])
            }
        }
        // Prepick suggestions from the same result are allocated after the regular ones.
        stockMovementService.allocatePrepickItems(requisitionItem, result.prepickItems)
    }

    private void refreshStatus(Requisition requisition) {
        // When every item is canceled, the shipments are deleted and the order is canceled.
        // toArray copies the set so removing shipments does not disturb the loop.
        if (requisition.requisitionItems.every { it.isCanceled() }) {
            for (Shipment shipment in requisition.shipments?.toArray()) {
                requisition.removeFromShipments(shipment)
                shipmentService.deleteShipment(shipment)
            }
            requisition.status = RequisitionStatus.CANCELED
            return
        }
        Collection picklistItems = requisition.picklist?.picklistItems ?: []
        // The order returns to PICKING when it waits for a backorder under partial allocation, or
        // when any picklist item still has quantity to pick.
        boolean waitsForBackorder = requisition.partialAllocationAllowed && requisition.requisitionItems.any { it.isBackordered() }
        if (waitsForBackorder || picklistItems.any { it.quantityRemaining > 0 }) {
            requisition.status = RequisitionStatus.PICKING
        } else if (picklistItems && picklistItems.every { it.status == PickTaskStatus.STAGED.name() }) {
            if (requisition.status != RequisitionStatus.STAGED) {
                pickTaskService.stageRequisition(requisition)
            }
        } else if (picklistItems && requisition.status == RequisitionStatus.PICKING &&
                picklistItems.every { it.status in [PickTaskStatus.PICKED.name(), PickTaskStatus.STAGED.name()] }) {
            // Promotion to PICKED happens only from PICKING; in all other cases the status is left
            // as it is.
            requisition.status = RequisitionStatus.PICKED
        }
    }
}

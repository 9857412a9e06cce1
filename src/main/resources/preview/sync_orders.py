"""Syncs a few sample orders, then prints their total."""
import time

ORDERS = [
    {"id": 1041, "total": "19.90"},
    {"id": 1042, "total": "5.00"},
    {"id": 1043, "total": None},
]


def sync(order):
    time.sleep(0.3)
    print(f"synced order {order['id']}", flush=True)


def grand_total(orders):
    return sum(float(order["total"]) for order in orders)


def main():
    print(f"syncing {len(ORDERS)} orders", flush=True)
    for order in ORDERS:
        sync(order)
    print("sync finished", flush=True)
    print(f"total: {grand_total(ORDERS):.2f}")


if __name__ == "__main__":
    main()

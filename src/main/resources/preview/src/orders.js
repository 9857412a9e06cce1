const orders = {
  1: { items: [{ price: 4.5, qty: 2 }, { price: 3, qty: 1 }] },
};

function orderTotal(id) {
  const order = orders[id];
  return order.items.reduce((sum, item) => sum + item.price * item.qty, 0);
}

module.exports = { orderTotal };

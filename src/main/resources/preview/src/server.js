// A small dev server: answers two sample requests and logs the error of the failing one.
const { orderTotal } = require("./orders");

function handle(url) {
  const id = Number(url.split("/").pop());
  return { id, total: orderTotal(id) };
}

console.log("dev server ready on port 3000");
for (const url of ["/orders/1", "/orders/7"]) {
  try {
    console.log(`GET ${url} 200 ${JSON.stringify(handle(url))}`);
  } catch (err) {
    console.log(`GET ${url} 500`);
    console.error(err.stack);
    process.exitCode = 1;
  }
}
